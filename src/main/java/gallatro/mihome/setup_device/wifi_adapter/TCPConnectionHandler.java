/*
 * Lists the callbacks TCPConnector makes over a connection's life, some from its background thread
 * and some from the UI thread.
 */
package gallatro.mihome.setup_device.wifi_adapter;

interface TCPConnectionHandler {
    void didConnect();
    void didDisconnect(String deviceId);
    void didComplete();
    void failedToConnect();
    void onPreExecute();
    void onCancelled();
}
