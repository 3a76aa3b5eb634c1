/*
 * Talks to a device over TCP as an AsyncTask: doInBackground connects through connect2, then polls
 * the socket every 2 s, appending bytes to receiveBuffer until a response with a device id arrives
 * or the task is cancelled. processReceiveBuffer cuts framed packets out of that buffer and passes
 * each payload to handleMessage, which decrypts it with CryptLib and sets deviceId and
 * responseReceived. sendData encrypts and frames outgoing text onto the same socket and needs
 * connect2 to have opened it first. Each stage is reported to the PairingCallback, ending with
 * onDeviceId and then onPostExecute2 or onCancelled.
 */
package gallatro.mihome.setup_device.wifi_adapter;

import android.content.Context;
import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.json.JSONObject;

public class DeviceSocketTask extends AsyncTask<Void, String, Exception> {
    private final String key = "<ENCRYPTION_KEY>";
    private final String iv = "<ENCRYPTION_IV>";
    private final Context context;
    // The plug's address on its hotspot; the system properties mihome.plug.host and mihome.plug.port point it elsewhere.
    final private String deviceHost = System.getProperty("mihome.plug.host", "192.168.5.1");
    private final int devicePort = Integer.getInteger("mihome.plug.port", 20008);
    private Socket socket;
    private DataOutputStream output;
    private DataInputStream input;
    private String deviceId = "";
    /**
     * Holds bytes read but not yet framed, with position marking how much is filled; a put beyond
     * its 1000-byte capacity throws, and doInBackground's catch then ends the read loop.
     */
    private ByteBuffer receiveBuffer = ByteBuffer.allocate(1000);
    private boolean needMoreData = false;
    private boolean responseReceived = false;
    private PairingCallback callback;

    public DeviceSocketTask(PairingCallback callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    /**
     * Returns the negated byte sum, so the framed bytes plus the checksum add to 0 mod 256; bytes
     * 00 01 41 sum to 0x42 and give 0xBE. It sums the whole backing array, which buildPacket
     * allocates to exactly the length bytes plus the payload.
     */
    private Byte computeChecksum(ByteBuffer data) {
        byte[] dataBytes = data.array();

        byte checksumByte = 0;
        for (byte dataByte : dataBytes)
            checksumByte -= dataByte;
        checksumByte = (byte) (checksumByte & 0xff);
        return checksumByte;
    }

    // Packet layout: 0xFF 0x56, 2-byte length, payload, checksum
    private ByteBuffer buildPacket(String content) {
        ByteBuffer plainMessage = ByteBuffer.allocate(2 + content.getBytes(Charset.forName("UTF-8")).length);
        int payloadLength = content.length();
        System.out.println("payloadLength: " + payloadLength);
        // The length is the low two bytes of a big-endian int, so 300 becomes 0x01 0x2C and any
        // length above 65535 wraps.
        final byte[] intByteArray = ByteBuffer.allocate(4).putInt(payloadLength).array();
        plainMessage.put((byte) (intByteArray[2] & 0xff));
        plainMessage.put((byte) (intByteArray[3] & 0xff));
        plainMessage.put(content.getBytes(Charset.forName("UTF-8")));
        byte checksum = computeChecksum(plainMessage);

        // Two header bytes go before the length-plus-payload block and one checksum byte goes
        // after it.
        ByteBuffer packet = ByteBuffer.allocate(plainMessage.array().length + 2 + 1);
        packet.put(new byte[]{(byte) 0xff, 0x56});
        packet.put(plainMessage.array());
        packet.put(checksum);
        return packet;
    }

    /**
     * Extracts each complete frame in receiveBuffer, scanning from the front for the 0xFF 0x56
     * header. The loop repeats while more than two bytes remain and no partial frame is pending;
     * needMoreData is reset on entry so each call starts a fresh scan.
     */
    private void processReceiveBuffer() {
        boolean done = false;
        System.out.println("dataBuffer in getPartialCompleteData(): " + receiveBuffer);
        needMoreData = false;
        synchronized (this) {
            while (receiveBuffer.position() > 2 && !needMoreData) {
                byte[] dataBytes = receiveBuffer.array();
                done = false;
                for (int i = 0; i < receiveBuffer.position() - 1; i++) {
                    System.out.printf("dataBytes[%d]: %02x, dataBytes[%d + 1]: %02x\n", i, dataBytes[i], i + 1, dataBytes[i + 1]);
                    System.out.println("dataBytes[i] == 0xFF: " + (dataBytes[i] == (byte) 0xFF));
                    System.out.println("dataBytes[i+1] == 0x56: " + (dataBytes[i + 1] == 0x56));
                    if (dataBytes[i] == (byte) 0xFF && dataBytes[i + 1] == 0x56) {
                        // A frame is 2 header bytes, a 2-byte big-endian length, the payload and 1
                        // checksum byte, so a length of 3 needs 8 bytes from i.
                        int payloadLength = (dataBytes[i + 2] & 0xFF) * 256 + (dataBytes[i + 3] & 0xff);
                        int completeDataLength = 4 + payloadLength + 1;
                        System.out.println("completeDataLength: " + completeDataLength);
                        System.out.println("dataBuffer.position(): " + receiveBuffer.position());
                        // The frame has not fully arrived, so its bytes are kept until the next
                        // read.
                        if (receiveBuffer.position() - i < completeDataLength) {
                            needMoreData = true;
                            done = true;
                            break;
                        }
                        byte[] dataBufferBytes = Arrays.copyOfRange(receiveBuffer.array(), i, completeDataLength + i);

                        byte[] payloadsBytes = Arrays.copyOfRange(dataBufferBytes, 4, 4 + payloadLength);
                        final String message = new String(payloadsBytes);
                        handleMessage(message);
                        // flip, position and compact drop everything up to the frame's end and
                        // move the rest to the front, so position becomes the count left. With 8
                        // bytes holding exactly one frame it becomes 0, and the while loop stops.
                        receiveBuffer.flip();
                        receiveBuffer.position(i + completeDataLength);
                        receiveBuffer.compact();
                        done = true;
                        break;
                    }

                }
                // No header was found anywhere in the buffered bytes, so they are all discarded.
                if (!done) {
                    receiveBuffer.clear();
                    needMoreData = true;
                }
            }
        }
    }

    /**
     * A bare "e" payload is a keep-alive and is skipped before decryption. Decryption or JSON
     * failures are printed and the message is dropped, leaving deviceId unchanged.
     */
    private void handleMessage(String message) {
        System.out.println("handling received message: " + message);
        String decryptedMessage;
        if (message.equals("e")) {
            System.out.println("Got keep alive message: e");
            return;
        }
        try {
            decryptedMessage = new CryptLib().decrypt(message, key, iv);
            System.out.println("decryptedMessage: " + decryptedMessage);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            final JSONObject jsonObject = new JSONObject(decryptedMessage);

            // Any decrypted text containing "response" counts; setting responseReceived ends the
            // polling loop in doInBackground.
            if (decryptedMessage.contains("response")) {
                final JSONObject data = jsonObject.getJSONObject("data");
                deviceId = data.getString("deviceId");
                System.out.println("deviceId: " + deviceId);
                responseReceived = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the socket only if none exists yet, waiting up to 5 s. Exactly one of onConnectFailed
     * or onConnected fires, and when called from doInBackground both run on the background thread.
     */
    public void connect2() {
        if (this.socket == null) {
            boolean connected = false;
            try {
                this.socket = new Socket();
                this.socket.connect(new InetSocketAddress(deviceHost, devicePort), 5000);
                output = new DataOutputStream(this.socket.getOutputStream());
                input = new DataInputStream(this.socket.getInputStream());
                connected = this.socket.isConnected();
            } catch (final UnknownHostException ex) {
                System.out.println("The IP address could not be determined.");
            } catch (final Exception ex) {
                ex.printStackTrace();

            } finally {
                if (!connected) {
                    callback.onConnectFailed();
                }
            }
            if (connected) {
                System.out.println("Calling didConnect()");
                callback.onConnected();
            }
        }

    }

    @Override
    protected void onPreExecute() {
        callback.onPreExecute();
    }

    @Override
    protected Exception doInBackground(Void... params) {
        this.connect2();
        // A cancel during connecting returns early, without the read loop or onDeviceId.
        if (isCancelled()) {
            System.out.println("Cancelled here");
            return null;
        }

        Exception retval = null;
        try {
            System.out.println("Interrupted: " + responseReceived);
            while (!responseReceived && !isCancelled()) {
                // cancel(true) interrupts this sleep, so the InterruptedException reaches the
                // catch below and ends the loop.
                Thread.sleep(2000);

                // available counts bytes readable without blocking, so the read below does not
                // wait for more.
                final int length = input.available();

                if (length > 0) {

                    byte[] byteData = new byte[length];
                    input.read(byteData, 0, byteData.length);
                    receiveBuffer.put(byteData);

                    processReceiveBuffer();

                }
            }
        } catch (final Exception ex) {
            retval = ex;
            System.out.println("Error in reading");
            ex.printStackTrace();
            System.out.println(ex.getLocalizedMessage());

        } finally {
            try {
                this.socket.close();
                this.input.close();
                this.output.close();
            } catch (final Exception ex) {
                ex.printStackTrace();
            }

        }
        // deviceId is still the empty string if no response frame arrived before the loop ended.
        callback.onDeviceId(deviceId);
        return retval;
    }

    @Override
    protected void onPostExecute(Exception result) {
        // AsyncTask calls this only when the task was not cancelled; a cancelled task goes to
        // onCancelled instead.
        callback.onPostExecute2();
    }

    /**
     * Uses the output stream set by connect2. If encryption fails, the empty string is still
     * framed and sent. Two line separators follow each packet. An IOException cancels the task
     * with interruption, which wakes doInBackground's sleep and ends its loop.
     */
    public void sendData(String data) {
        String encryptedData = "";
        try {
            final CryptLib encryption = new CryptLib();
            encryptedData = encryption.encrypt(data, key, iv);
        } catch (final Exception e) {
            System.out.println("Could not encrypt data");
            e.printStackTrace();
        }
        ByteBuffer packet = buildPacket(encryptedData);
        try {
            output.write(packet.array());
            output.writeBytes(System.getProperty("line.separator"));
            output.writeBytes(System.getProperty("line.separator"));
            output.flush();
        } catch (final IOException e) {
            e.printStackTrace();
            cancel(true);
        }
        System.out.println("Got here. End of sendData");
    }

    @Override
    protected void onCancelled() {
        this.callback.onCancelled();
    }
}
