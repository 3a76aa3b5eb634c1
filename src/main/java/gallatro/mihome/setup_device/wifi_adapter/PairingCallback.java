/*
 * Lifecycle events DeviceSocketTask reports while connecting and fetching the device id.
 */
package gallatro.mihome.setup_device.wifi_adapter;

interface PairingCallback {
    void onPreExecute();
    void onConnected();
    void onConnectFailed();
    void onDeviceId(java.lang.String deviceId);
    void onPostExecute2();
    void onCancelled();
}
