// Stand-in for a Wi-Fi plug in setup mode (the plug's firmware is not rebuilt): a TCP server on 127.0.0.1 that speaks the app's framing and cipher, answers command 1 with its id and reports itself to the server stand-in.
package server;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A frame is FF 56, the payload's length (two bytes, big-endian), the payload and a checksum byte
 * that makes the length and payload bytes add up to 0 (mod 256). The payload is the Base64 of
 * AES-128-CBC (PKCS#7) of UTF-8 JSON, with the app's key and IV strings cut or zero-padded to 16
 * bytes. On {"command":1,"data":{"ssid":...,"password":...}} the plug keeps the network details,
 * tells the ApiServer it is online (it then belongs to the user whose /pending_wifi_sockets/create
 * names its id) and answers {"response":1,"data":{"deviceId":id}} in one frame.
 * The app's key and IV: DeviceSocketTask's, as the build has them.
 */
public class WifiPlug {

    private static final String KEY = "<ENCRYPTION_KEY>";
    private static final String IV = "<ENCRYPTION_IV>";
    private static final Pattern COMMAND = Pattern.compile("\"command\":1,.*\"ssid\":\"((?:[^\"\\\\]|\\\\.)*)\",\"password\":\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final ServerSocket server;
    private final ApiServer api;
    public final String deviceId;
    /** The home network the app sent, as the JSON carried it; null until command 1. */
    public volatile String ssid, password;

    private WifiPlug(ApiServer api, String deviceId) throws IOException {
        this.api = api;
        this.deviceId = deviceId;
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    }

    /** Listens on a free port of 127.0.0.1 (see port()) until stop(). */
    public static WifiPlug start(ApiServer api, String deviceId) throws IOException {
        WifiPlug plug = new WifiPlug(api, deviceId);
        Thread accept = new Thread(plug::accept, "WifiPlug");
        accept.setDaemon(true);
        accept.start();
        return plug;
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread connection = new Thread(() -> serve(socket), "WifiPlug connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Reads frames until the app hangs up; bytes outside frames (the app's trailing newlines) are skipped. */
    private void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            for (int previous = 0, b; (b = in.read()) >= 0; previous = b) {
                if (previous != 0xFF || b != 0x56) continue;
                int length = in.readUnsignedShort();
                byte[] payload = in.readNBytes(length);
                int sum = (length >> 8) + (length & 0xFF) + in.readUnsignedByte();
                for (byte p : payload) sum += p & 0xFF;
                Matcher command = COMMAND.matcher(sum % 256 == 0 ? cipher(Cipher.DECRYPT_MODE, new String(payload, StandardCharsets.US_ASCII)) : "");
                if (command.find()) {
                    ssid = command.group(1);
                    password = command.group(2);
                    api.plugOnline(deviceId);
                    out.write(frame(cipher(Cipher.ENCRYPT_MODE, "{\"response\":1,\"data\":{\"deviceId\":\"" + deviceId + "\"}}")));
                    out.flush();
                }
            }
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            // the app hung up, or sent what the plug cannot read
        }
    }

    private static byte[] frame(String payload) {
        byte[] body = payload.getBytes(StandardCharsets.US_ASCII);
        byte[] frame = new byte[body.length + 5];
        int sum = (body.length >> 8) + (body.length & 0xFF);
        frame[0] = (byte) 0xFF;
        frame[1] = 0x56;
        frame[2] = (byte) (body.length >> 8);
        frame[3] = (byte) body.length;
        System.arraycopy(body, 0, frame, 4, body.length);
        for (byte b : body) sum += b & 0xFF;
        frame[frame.length - 1] = (byte) -sum;
        return frame;
    }

    /** Encrypts text to Base64, or decrypts Base64 to text. */
    private static String cipher(int mode, String text) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(KEY.getBytes(StandardCharsets.UTF_8), 16), "AES"),
                new IvParameterSpec(Arrays.copyOf(IV.getBytes(StandardCharsets.UTF_8), 16)));
        if (mode == Cipher.DECRYPT_MODE) {
            return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
        }
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
