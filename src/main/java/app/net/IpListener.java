package app.net;

/**
 * Peer connection callbacks, which FileTransferManager posts on the main thread.
 */
public interface IpListener {

    void onConnected(String ip);

    void onDisconnected(String ip);

}
