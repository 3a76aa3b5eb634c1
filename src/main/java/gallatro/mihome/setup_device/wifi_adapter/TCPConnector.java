/*
 * Runs as an AsyncTask: it opens a socket to a fixed host and port, then polls the input in a loop
 * and splits the received bytes into frames. Each frame is decrypted, and a message containing
 * "response" supplies the deviceId, which stops the loop. sendData encrypts a string with CryptLib
 * and writes it as a frame: header bytes 0xFF 0x56, two length bytes, the payload, then one
 * checksum byte. The interrupted flag ends the read loop; both disconnect and handleReceivedData
 * set it. deviceId is reported through didDisconnect once the loop ends. The handler gets
 * failedToConnect or didConnect from connect and didDisconnect from the background thread, and
 * didComplete or onCancelled on the UI thread.
 */
package gallatro.mihome.setup_device.wifi_adapter;

import android.content.Context;
import android.os.AsyncTask;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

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

public class TCPConnector extends AsyncTask<Void, String, Exception> {

    private final String AES_KEY = "<AES_KEY>";
    private final String AES_IV = "<AES_IV>";
    private final String HOST_IP = "192.168.5.1";
    private final int HOST_PORT = 20008;
    private final Context context;
    private TCPConnectionHandler connectionHandler;
    private DataOutputStream out;
    private DataInputStream in;
    private String deviceId = "";
    /**
     * Holds bytes not yet parsed. A read that would push the buffered bytes past 1000 throws
     * BufferOverflowException, which the read loop's catch turns into the end of the connection.
     */
    private ByteBuffer dataBuffer = ByteBuffer.allocate(1000);
    private boolean shouldStopParsing = false;
    private boolean interrupted = false;
    // Reference to the underlying TCP socket
    private Socket asyncSocket;

    public TCPConnector(TCPConnectionHandler connectionHandler, Context context) {
        this.connectionHandler = connectionHandler;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        connectionHandler.onPreExecute();
    }

    @Override
    protected void onPostExecute(Exception result) {
        connectionHandler.didComplete();
    }

    @Override
    protected void onCancelled() {
        connectionHandler.onCancelled();
    }

    @Override
    protected Exception doInBackground(Void... voids) {
        connect();
        // If connect failed, in is still null and failedToConnect has already been called, so the
        // task returns without reaching didDisconnect.
        if(isCancelled() || in == null){
            System.out.println("Cancelled here");
            return null;
        }
        Exception exception = null;
        try {
            System.out.println("Interrupted: " + interrupted);
            // Polls available() without blocking. The loop ends only when interrupted is set, the
            // task is cancelled, or a read throws, for example after disconnect closes the socket.
            while(!interrupted && !isCancelled()){
                int avail = in.available();
                if (avail > 0) {
                    byte[] infoPacket = new byte[avail];
                    in.read(infoPacket, 0, infoPacket.length);
                    dataBuffer.put(infoPacket);
                    // Each call parses every complete frame now in the buffer and leaves any
                    // partial frame for the next read.
                    getPartialCompleteData();
                }
            }

        } catch (Exception e) {
            System.out.println("Error in reading");
            ThrowableExtension.printStackTrace(e);
            exception = e;
            System.out.println(e.getLocalizedMessage());
        } finally {
            try {
                // Closing the socket also closes its streams.
                asyncSocket.close();
                in.close();
                out.close();
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        // Called on the background thread; deviceId is still "" if no "response" message arrived.
        connectionHandler.didDisconnect(deviceId);
        return exception;
    }

    public void connect()
    {
        if (asyncSocket == null) {
            boolean connectionIsOk = false;
            try {
                asyncSocket = new Socket();
                // Waits at most 5000 ms for the connection to open.
                asyncSocket.connect(new InetSocketAddress(HOST_IP, HOST_PORT), 5000);

                // wrap the socket's output and input streams
                out = new DataOutputStream(asyncSocket.getOutputStream());
                in = new DataInputStream(asyncSocket.getInputStream());

                connectionIsOk = asyncSocket.isConnected();

            } catch (UnknownHostException e) {
                System.out.println("The IP address could not be determined.");
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            } finally {
                // Any exception during setup reports failedToConnect from the finally block, so
                // didConnect below is reached only on success.
                if (!connectionIsOk) {
                    connectionHandler.failedToConnect();
                }
            }

            if (connectionIsOk) {
                System.out.println("Calling didConnect()");
                connectionHandler.didConnect();
            }
        }
    }

    public void disconnect() {
        try {
            // Setting the flag ends the read loop; closing the socket also makes a pending
            // available() call throw inside doInBackground.
            interrupted = true;
            if (asyncSocket != null) {
                asyncSocket.close();
            }
            if (out != null && in != null) {
                out.close();
                in.close();
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    public void sendData(String data) {
        String encryptedDataToSend = "";

        try
        {
            CryptLib crypter = new CryptLib();
            encryptedDataToSend = crypter.encrypt(data, AES_KEY, AES_IV);

        }catch(Exception e)
        {
            System.out.println("Could not encrypt data");
            ThrowableExtension.printStackTrace(e);
        }

        // If encryption threw, an empty payload is framed and sent.
        ByteBuffer dataToSendInBytes = getCompleteData(encryptedDataToSend);

        try {
            out.write(dataToSendInBytes.array());
            // Each frame is followed by the platform line separator, written twice.
            out.writeBytes(System.getProperty("line.separator"));
            out.writeBytes(System.getProperty("line.separator"));
            out.flush();
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
            disconnect();
        }
        System.out.println("Got here. End of sendData");
    }

    private ByteBuffer getCompleteData(String dataToSend) {
        ByteBuffer additionalInfoBuffer = ByteBuffer.allocate(
                //adding the two length bytes
                dataToSend.getBytes(Charset.forName("UTF-8")).length + 2);
    // The encrypted text is Base64 and therefore ASCII, so its character count equals the UTF-8
    // byte count used to size the buffer.
    int dataLength = dataToSend.length();
        System.out.println("payloadLength: " + dataLength);
        // Only the low two bytes of the big-endian int are kept, so the length field holds up to
        // 65535. For example, 300 is sent as 0x01 0x2C.
        byte[] intBytes = ByteBuffer.allocate(4).putInt(dataLength).array();
        byte secondLastByte = (byte)(intBytes[2] & 0xff);
        byte lastByte = (byte)(intBytes[3] & 0xff);

        additionalInfoBuffer.put(secondLastByte);
        additionalInfoBuffer.put(lastByte);
        additionalInfoBuffer.put(dataToSend.getBytes(Charset.forName("UTF-8")));
        // The checksum covers the two length bytes and the payload, not the 0xFF 0x56 header.
        Byte checksum = checksumOf(additionalInfoBuffer);

        // The frame size is 2 header bytes, plus 2 length bytes and the payload, plus 1 checksum
        // byte.
        ByteBuffer completeBuffer = ByteBuffer.allocate(additionalInfoBuffer.array().length + 2 + 1);
        byte[] completePacketHeader = new byte[2];
        completePacketHeader[0] = (byte) 0xFF;
        completePacketHeader[1] = (byte) 0x56;
        completeBuffer.put(completePacketHeader);
        completeBuffer.put(additionalInfoBuffer.array());
        completeBuffer.put(checksum);

        return completeBuffer;
    }

    private Byte checksumOf(ByteBuffer dataToSend) {
        byte[] byteArrayToSend = dataToSend.array();

        int byteSum = 0;
        for (byte datum : byteArrayToSend) {
            // The checksum is the negated byte sum modulo 256, so all covered bytes plus the
            // checksum add up to 0 mod 256. For example, bytes 0x00 0x01 0x41 sum to 0x42, giving
            // checksum 0xBE, and 0x42 + 0xBE = 0x100.
            byteSum -= datum;
        }

        return (byte) (byteSum & 0xff);
    }

    private void getPartialCompleteData() {
        System.out.println("dataBuffer in getPartialCompleteData(): " + dataBuffer);
        shouldStopParsing = false;
        synchronized (this) {
            // Runs again after each extracted frame, so one read can yield several messages.
            while (dataBuffer.position() > 2 && !shouldStopParsing) {
                byte[] dataBytes = dataBuffer.array();
                boolean foundBeginningOfMessage = false;
                // Looks for the 0xFF 0x56 header; any bytes before it are discarded when a frame
                // is compacted out.
                for (int i = 0; i < dataBuffer.position() - 1; i++) {
                    System.out.printf("dataBytes[%d]: %02x, dataBytes[%d + 1]: %02x\n", i, dataBytes[i], i + 1, dataBytes[i + 1]);
                    System.out.println("dataBytes[i] == 0xFF: " + ((byte) dataBytes[i] == (byte) 0xFF));
                    System.out.println("dataBytes[i+1] == 0x56: " + ((byte) dataBytes[i + 1] == (byte) 0x56));

                    if ((dataBytes[i] == (byte) 0xFF) && (dataBytes[i + 1] == (byte) 0x56)) {
                        foundBeginningOfMessage = true;

                        // The two bytes after the header are a big-endian payload length. For
                        // example, 0x01 0x2C gives 300, so the whole frame is 305 bytes.
                        int actualDataLength = 256 * ((byte) dataBytes[i + 2] & 0xff) + ((byte) dataBytes[i + 3] & 0xff);
                        int completeDataLength = actualDataLength + 4 + 1; //plus 4 header bytes, plus byte with checksum
                        System.out.println("completeDataLength: " + completeDataLength);
                        System.out.println("dataBuffer.position(): " + dataBuffer.position());
                        // Waits for more data unless the buffered bytes from the header onward
                        // hold the whole frame.
                        if (dataBuffer.position() - i >= completeDataLength) {
                            byte[] completeDataPacket = dataBuffer.array();
                            byte[] copyOfRange = Arrays.copyOfRange(completeDataPacket, i, i + completeDataLength);
                            //strip the 4 header bytes and the checksum
                            copyOfRange = Arrays.copyOfRange(copyOfRange, 4, actualDataLength + 4);
                            handleReceivedData(new String(copyOfRange));
                            // flip, then setting the position past the frame, then compact, moves
                            // the leftover bytes to the front. For example, with 320 bytes
                            // buffered and a 305-byte frame at offset 0, 15 bytes remain and the
                            // position becomes 15.
                            dataBuffer.flip();
                            dataBuffer.position(i + completeDataLength);
                            dataBuffer.compact();
                        } else {
                            //Not enough info in the buffer yet, keeping the bytes for the next time
                            shouldStopParsing = true;
                        }
                        break;
                    }
                    //Skip bytes before the message header
                }
                // With no header anywhere in the buffer, all buffered bytes are dropped.
                if (!foundBeginningOfMessage) {
                    dataBuffer.clear();
                    shouldStopParsing = true;
                }

            }
        }
    }

    private void handleReceivedData(String encryptedJSONData) {
        System.out.println("handling received message: " + encryptedJSONData);
        try {
            // A lone "e" payload is a keep-alive and is not decrypted.
            if (encryptedJSONData.equals("e")) {
                System.out.println("Got keep alive message: e");
                return;
            }
            CryptLib crypter = new CryptLib();
            String decryptedMessage = crypter.decrypt(encryptedJSONData, AES_KEY, AES_IV);
            System.out.println("decryptedMessage: " + decryptedMessage);
            JSONObject response = new JSONObject(decryptedMessage);
            // Only a message whose text contains "response" sets deviceId and ends the read loop.
            // A decryption or JSON failure is printed, and that frame is dropped.
            if (decryptedMessage.contains("response")) {

                JSONObject data = response.getJSONObject("data");
                deviceId = data.getString("deviceId");
                System.out.println("deviceId: " + deviceId);
                interrupted = true;

            }
        } catch(Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }


}
