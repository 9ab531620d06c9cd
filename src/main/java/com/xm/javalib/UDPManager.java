/*
 * Finds the provisioned device on the local network. startSend broadcasts a probe datagram every
 * second. start listens on one port with two sockets: a plain bound socket that takes a single
 * reply, and a multicast socket that keeps receiving. Each reply is parsed as JSON with mid, mac
 * and ip fields and handed to the Callback on the main thread. isRunning links the halves: start
 * sets it, stop clears it and closes both sockets, and the probe loop runs only while it is true.
 */
package com.xm.javalib;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;

import org.json.JSONObject;

public class UDPManager {

    /**
     * 绑定的socket
     */
    private DatagramSocket bSocket = null;
    /**
     * 多播socket
     */
    private MulticastSocket mSocket = null;
    /**
     * 是否启动
     */
    private volatile Boolean isRunning = false;
    /**
     * 发送 devicelinkfind 的广播地址
     */
    private String broadcastAddress = "255.255.255.255";
    /**
     * 接收设备应答的组播地址
     */
    private String groupAddress = "239.0.0.1";


    /**
     * Bound to the main looper, so callbacks run on the UI thread whichever receive thread got the
     * reply.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public static UDPManager instance;


    public static UDPManager getInstance() {
        if (instance == null) {
            instance = new UDPManager();
        }
        return instance;
    }

    /**
     * Read on every probe, so a change applies to the next send.
     */
    public void setBroadcastAddress(String broadcastAddress) {
        this.broadcastAddress = broadcastAddress;
    }

    /**
     * Read when start joins the group and again when stop leaves it.
     */
    public void setGroupAddress(String groupAddress) {
        this.groupAddress = groupAddress;
    }

    public void startSend() {

        new Thread(() -> {
            try {

                // If the listener is not running when the thread starts, nothing is sent. Each
                // probe waits one second first and uses a fresh socket.
                while (isRunning) {
                    Thread.sleep(1000);
                    DatagramSocket socket = new DatagramSocket();
                    socket.setBroadcast(true);
                    byte[] b = "devicelinkfind".getBytes();
                    DatagramPacket packet = new DatagramPacket(b, b.length, InetAddress.getByName(broadcastAddress), 48899);
                    socket.send(packet);
                    socket.close();
                }

            } catch (Exception e) {
                // Any send failure ends the probe loop for good.
                e.printStackTrace();
            }
        }).start();

    }

    /**
     * 开始监听
     *
     * @param ctx      广播绑定需要
     * @param callback
     */

    public synchronized void start(Context ctx, Callback callback) {

        if (isRunning) {
            callback.onFailed(FailedState.IS_RUNNING);
            return;
        }

        // Set before the threads start, so a startSend issued afterwards sees the listener as
        // running.
        isRunning = true;
        //绑定
        new Thread(new Runnable() {
            @Override
            public void run() {

                DatagramPacket packet = null;

                try {

                    // Created unbound so SO_REUSEADDR can be set before binding; both sockets bind
                    // the same port and rely on it.
                    if (bSocket == null) {
                        bSocket = new DatagramSocket(null);
                    }

                    bSocket.setBroadcast(true);

                    bSocket.setReuseAddress(true);
                    //绑定端口
                    bSocket.bind(new InetSocketAddress(49999));
                    //如果已经被关闭就停止线程
                    if (bSocket.isClosed()) {
                        return;
                    }
                    //构建包
                    byte[] b = new byte[1024];
                    packet = new DatagramPacket(b, b.length);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                // Receives a single datagram. After it is handled, or fails to parse, this thread
                // ends while the bound socket stays open until stop.
                try {

                    //阻塞接收
                    bSocket.receive(packet);

                    // Only the received length is decoded; datagrams longer than the 1024-byte
                    // buffer are cut to it.
                    String msg = new String(packet.getData(), packet.getOffset(), packet.getLength());

                    JSONObject jsonObject = new JSONObject(msg);

                    String mid = jsonObject.getString("mid");
                    String mac = jsonObject.getString("mac");
                    String ip = jsonObject.getString("ip");

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(mid, mac, ip);
                        }

                    });

                } catch (Exception exception) {
                    exception.printStackTrace();
                } catch (Throwable throwable) {
                }
            }
        }).start();

        //组播
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // Created and joined only once per start. A restart after stop builds a new
                    // socket because stop nulls the field.
                    if (mSocket == null) {
                        mSocket = new MulticastSocket(null);
                        //广播
                        mSocket.setBroadcast(true);
                        mSocket.setReuseAddress(true);
                        //禁止回环
                        mSocket.setLoopbackMode(false);
                        //绑定到指定端口
                        mSocket.bind(new InetSocketAddress(49999));
                        //绑定到这个组播地址
                        InetAddress inetAddress = InetAddress.getByName(groupAddress);

                        // The group is joined on the interface that owns the address returned by
                        // getLocalIpAddress.
                        String localIpAddress = getLocalIpAddress(ctx);

                        mSocket.joinGroup(new InetSocketAddress(inetAddress, 49999), NetworkInterface.getByInetAddress(InetAddress.getByName(localIpAddress)));
                    }
                    // Keeps receiving until the socket is closed. Bad datagrams are logged and
                    // skipped by the inner catch without ending the loop.
                    while (!mSocket.isClosed()) {
                        byte[] b = new byte[1024];
                        DatagramPacket packet = new DatagramPacket(b, b.length);
                        try {
                            //接收组播
                            mSocket.receive(packet);
                            String msg = new String(packet.getData(), packet.getOffset(), packet.getLength());
                            Log.d("RECV", "run: " + msg);
                            JSONObject jsonObject = new JSONObject(msg);
                            String mid = jsonObject.getString("mid");
                            String mac = jsonObject.getString("mac");
                            String ip = jsonObject.getString("ip");

                            // Every valid reply is reported, so onSuccess can fire more than once,
                            // including alongside the bound socket's reply.
                            handler.post(() -> callback.onSuccess(mid, mac, ip));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * 获取本机在局域网内的IP
     *
     * @param context
     * @return
     */
    private String getLocalIpAddress(Context context) {
        // 判断wifi热点是否开启
        if (isWifiApEnabled(context)) {
            // With a hotspot active, a fixed address is returned instead of asking the Wi-Fi
            // connection.
            return "192.168.0.104";
        }

        WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // null when there is no Wi-Fi connection info or no address has been assigned yet.
        if (wifiInfo == null)
            return null;
        int ipAddress = wifiInfo.getIpAddress();

        if (ipAddress == 0)
            return null;
        return intToIp(ipAddress);

    }

    /**
     * Takes the int's bytes lowest first, the order WifiInfo.getIpAddress uses. For example,
     * 0x0100A8C0 becomes 192.168.0.1.
     */
    public static String intToIp(int i) {
        StringBuilder stringBuilder = new StringBuilder();
        boolean packagingStart = false;
        //取4个字节
        for (int index = 0; index < 4; index++) {
            if (packagingStart) {
                stringBuilder.append('.');
            }
            //分别计算出IP中每个数字的值
            stringBuilder.append((i >> (index * 8)) & 0xFF);
            packagingStart = true;
        }
        return stringBuilder.toString();
    }


    /**
     * 判断wifi热点是否开启
     *
     * @param context
     * @return
     */
    private Boolean isWifiApEnabled(Context context) {
        try {
            WifiManager manager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            // The method is looked up by reflection; if it is missing or the call fails, false is
            // returned.
            Method method = manager.getClass().getMethod("isWifiApEnabled");
            return (Boolean) method.invoke(manager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    public synchronized void stop() {

        if (isRunning) {
            isRunning = false;

            // A failure to leave the group is logged and does not stop the sockets from closing;
            // closing unblocks the receive calls in the listener threads.
            if (mSocket != null) {
                try {
                    //离开这个组播地址
                    InetAddress inetAddress = InetAddress.getByName(groupAddress);
                    mSocket.leaveGroup(inetAddress);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                mSocket.close();
                mSocket = null;
            }
            if (bSocket != null) {
                bSocket.close();
                bSocket = null;
            }
        }
    }


    interface Callback {

        void onSuccess(String mid, String mac, String ip);

        void onFailed(FailedState state);

    }

}
