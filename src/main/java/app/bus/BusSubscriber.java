/*
 * A bus subscriber type that is also a SnapshotHttpServer.SnapshotListener and adds no members of
 * its own.
 */
package app.bus;

import com.torsavel.mobile.component.net.SnapshotHttpServer;

public interface BusSubscriber extends SnapshotHttpServer.SnapshotListener {
}
