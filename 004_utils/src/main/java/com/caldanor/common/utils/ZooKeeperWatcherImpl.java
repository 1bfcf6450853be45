/*
 * Releases a latch when the ZooKeeper session connects; when a watched znode's data changes, it
 * re-reads the znode and stores its text as a property, keyed by the znode's parent and name.
 */
package com.caldanor.common.utils;

import java.util.concurrent.CountDownLatch;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.Watcher.Event.EventType;
import org.apache.zookeeper.Watcher.Event.KeeperState;

public class ZooKeeperWatcherImpl implements Watcher{
	
	private CountDownLatch countDown;

    public ZooKeeperWatcherImpl(CountDownLatch countDown) {
        this.countDown = countDown;
    }

	public void process(WatchedEvent event) {
		//监控所有被触发的事件
		if (event.getState() == KeeperState.SyncConnected) {
 			countDown.countDown();
 		}
		if(event.getType().equals(EventType.NodeDataChanged)){
			System.out.println("------ znode:"+event.getPath()+" data change ------");
			try {
				// Passing true sets the watch again, since ZooKeeper watches fire once.
				byte[] data=ZooKeeperUtil.getZookeeper().getData(event.getPath(), true, null);
				String val=new String(data,"iso-8859-1");
				// The ISO-8859-1 round trip gives back the original bytes, so the value is in
				// effect decoded as UTF-8.
				val=new String(val.getBytes("ISO-8859-1"), "utf-8");
				String args[]=event.getPath().split("/");
				// For path /x/app/timeout, property "timeout" is set in the properties for "app".
				ZooKeeperUtil.getProps(args[args.length-2]).setProperty(args[args.length-1], val);
 			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
