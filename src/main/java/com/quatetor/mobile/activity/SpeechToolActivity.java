/*
 * Turns the phone into a motion remote by queueing short text messages (a type number followed by
 * fields, each ended by 'a', such as "0a1.2a0.3a-0.5a") and sending them from one background
 * thread as UDP datagrams to port 9666 of the address in AppState.deviceIp. The mode buttons set
 * currentMode and whether sensor events are acted on. onSensorChanged uses accelerometer changes
 * as a movement gate before gyroscope readings are queued. A heartbeat thread queues a message
 * every second while the activity is resumed. onDestroy queues the exit message, after which the
 * send thread stops and closes the socket; the page buttons go through RemoteControl instead of
 * UDP.
 */
package com.quatetor.mobile.activity;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import app.bus.RemoteControl;
import com.quatetor.mobile.common.AppState;
import com.quatetor.mobile.common.BaseActivity;
import com.torsavel.mobile.R;
import com.torsavel.mobile.base.ActivityHandler;
import com.torsavel.mobile.base.MessageDispatcher;
import com.torsavel.mobile.utils.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Motion control panel: streams gyroscope readings and mode commands over UDP.
 */
public class SpeechToolActivity extends BaseActivity implements View.OnClickListener, SensorEventListener {
    private static final String TAG = SpeechToolActivity.class.getSimpleName();

    private ImageButton mouseButton;
    private ImageButton lightButton;
    private ImageButton searchLightButton;
    private ImageButton zoomButton;
    private ImageButton nextPageButton;
    private ImageButton prePageButton;
    private ImageButton doButton;
    private ImageView backView;
    private boolean sensorEnabled = false;
    private SendThread sendThread;
    /**
     * Static, so a later instance's onCreate replaces it; SendThread keeps its own copy and clears
     * this field only if it still holds that same socket.
     */
    private static DatagramSocket socket;
    private InetAddress serverAddress;
    /**
     * Holds at most 64 messages; put blocks while it is full, so callers on the UI thread wait
     * until the send thread takes a message.
     */
    private BlockingQueue<String> sendQueue = new ArrayBlockingQueue<String>(64);
    /**
     * 1 keeps the send loop running; only the send thread sets it to 0, after it has handled the
     * exit message.
     */
    private int sendLoopState = 1;
    SensorManager sensorManager;

    /**
     * Change between consecutive accelerometer readings on X and Z, written in onSensorChanged and
     * read by sendGyroscopeEvent to decide whether the device moved enough.
     */
    float deltaX = 0;
    float deltaZ = 0;
    float prevX = 0;
    float prevZ = 0;

    private HeartbeatThread heartbeatThread;
    /**
     * Volatile because the UI thread writes it while the heartbeat thread reads it.
     */
    private volatile boolean heartbeatRunning = true;

    /**
     * The socket must exist before SendThread is constructed, because the thread copies it at
     * construction. Sensors are registered last, so readings arrive only once the sender is
     * running.
     */
    private void initSensorsAndThreads() {
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        initSocket();
        sendThread = new SendThread();
        sendThread.start();

        heartbeatThread = new HeartbeatThread();
        heartbeatThread.start();

        registerSensors();
    }

    /**
     * If the address lookup throws, serverAddress stays null and the send thread skips every
     * message instead of sending.
     */
    private void initSocket() {
        try {
            socket = new DatagramSocket();
            socket.setSendBufferSize(65536);
            socket.setBroadcast(true);
        } catch (SocketException e) {
        }
        try {
            serverAddress = InetAddress.getByName(AppState.deviceIp);
        } catch (UnknownHostException e) {
        }
    }

    private void initViews() {
        backView = (ImageView) findViewById(R.id.iv_back);
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(this);

        mouseButton = (ImageButton) findViewById(R.id.btn_mouse);
        lightButton = (ImageButton) findViewById(R.id.btn_light);
        searchLightButton = (ImageButton) findViewById(R.id.btn_search_light);
        zoomButton = (ImageButton) findViewById(R.id.btn_zoom);
        nextPageButton = (ImageButton) findViewById(R.id.btn_next_page);
        prePageButton = (ImageButton) findViewById(R.id.btn_pre_page);
        doButton = (ImageButton) findViewById(R.id.btn_do);
        mouseButton.setOnClickListener(this);
        lightButton.setOnClickListener(this);
        searchLightButton.setOnClickListener(this);
        zoomButton.setOnClickListener(this);
        nextPageButton.setOnClickListener(this);
        prePageButton.setOnClickListener(this);
        doButton.setOnClickListener(this);

        // In mode 3, a press queues one type-8 message carrying the last gyroscope values that
        // were accepted. In other modes, sensor handling is enabled only while the button is held.
        // Returning false leaves the event unconsumed.
        doButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (currentMode == 3) {
                            enqueueMessage(new String("8a" + lastX + "a" + lastY + "a" + lastZ + "a"));
                        } else {
                            sensorEnabled = true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (currentMode != 3) {
                            sensorEnabled = false;
                        }

                        break;
                }
                return false;
            }
        });
    }

/**
 * Last gyroscope values that passed the filters in sendGyroscopeEvent; they are zero until the
 * first such reading.
 */
float lastX;
float lastY;
float lastZ;

/**
 * Example: deltaX 0.1 and deltaZ 0.3 pass the movement gate, because 0.3 is not below 0.25. A
 * value that prints with an exponent, such as 1.0E-4, drops the whole reading and leaves lastX
 * through lastZ unchanged. A reading that passes while currentMode is -1 updates lastX through
 * lastZ but queues nothing.
 */
private void sendGyroscopeEvent(SensorEvent event) {

    float[] values = event.values;
    float x = values[0];
    float y = values[1];
    float z = values[2];

    if (Math.abs(deltaX) < 0.25f && Math.abs(deltaZ) < 0.25f) {
        // device has barely moved, nothing to send
    } else if ((x + "").toUpperCase().contains("E") || (y + "").toUpperCase().contains("E") || (z + "").toUpperCase().contains("E")) {
        // values printed in scientific notation are not sent
        Log.w(TAG, "sendQueue() 333: lastX=" + x + ", lastY=" + y + ", lastZ=" + z);
    } else {
        lastX = x;
        lastY = y;
        lastZ = z;

        if (currentMode != -1) {
            enqueueMessage(new String("0a" + x + "a" + y + "a" + z + "a"));
        }
    }
}

    /**
     * -1 means no mode is active; 0 to 3 map to the search light, light, zoom and mouse buttons,
     * as set out in updateButtonStates.
     */
    private int currentMode = -1;

    /**
     * Clears all four mode buttons and then activates only the one for currentMode, so -1 leaves
     * them all off.
     */
    private void updateButtonStates() {
        mouseButton.setActivated(false);
        searchLightButton.setActivated(false);
        lightButton.setActivated(false);
        zoomButton.setActivated(false);

        switch (currentMode) {
            case 0:
                searchLightButton.setActivated(true);
                break;
            case 1:
                lightButton.setActivated(true);
                break;
            case 2:
                zoomButton.setActivated(true);
                break;
            case 3:
                mouseButton.setActivated(true);
                break;
            default:
        }
    }

    /**
     * Blocks while the queue is full; if the wait is interrupted, the message is dropped.
     */
    private void enqueueMessage(String message) {
        try {
            sendQueue.put(message);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The accelerometer feeds deltaX and deltaZ, while the gyroscope produces the messages; both
     * arrive at game rate on this listener.
     */
    private void registerSensors() {
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
    }

    private void unregisterSensors() {
        sensorManager.unregisterListener(this);
    }

    class SendThread extends Thread {
        /**
         * Captured once, so a later change to the static field does not redirect this thread's
         * sends.
         */
        private final DatagramSocket threadSocket = socket;

        @Override
        public void run() {
            while (sendLoopState == 1) {
                String msg = null;

                try {
                    // take blocks until a message arrives; if it is interrupted, msg stays null
                    // and the null check below skips it.
                    msg = sendQueue.take();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!TextUtils.isEmpty(msg) && threadSocket != null && serverAddress != null) {
                    try {
                        byte[] msg_bys = msg.getBytes();
                        threadSocket.send(new DatagramPacket(msg_bys, msg_bys.length, serverAddress, 9666));

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The exit message is the last one: the loop ends and the socket is closed.
                if ("9a0a".equals(msg)) {
                    sendLoopState = 0;
                }
            }
            // Closes only its own socket, and resets the shared field only if no newer instance
            // has replaced it.
            if (threadSocket != null) {
                threadSocket.close();
                if (socket == threadSocket) {
                    socket = null;
                }
            }
        }
    }

    class HeartbeatThread extends Thread {
        @Override
        public void run() {
            super.run();
            // Sleeps before each message, so the first heartbeat comes one second after start;
            // clearing the flag mid-sleep still lets one more message be queued.
            while (heartbeatRunning) {
                SystemClock.sleep(1000);
                enqueueMessage(new String("6a0a"));
            }
        }
    }

    /**
     * Queues the mode command now and again 50 ms later on the activity handler. The delayed copy
     * reads currentMode when it runs, so it carries whatever mode is set by then.
     */
    public void sendModeCommand() {
        if (currentMode != -1) {
            enqueueMessage(new String("5a" + currentMode + "a"));
            activityHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    enqueueMessage(new String("5a" + currentMode + "a"));
                }
            }, 50);
        }
    }

    /**
     * Each mode button toggles. Pressing the active one resets currentMode to -1, disables sensors
     * and queues "7a0a"; pressing another selects it. Example: pressing mouse while in mode 0 sets
     * mode 3, enables sensors and queues "5a3a" twice.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            onBackPressed();

        } else if (id == R.id.btn_mouse) {
            if (currentMode == 3) {
                currentMode = -1;
                sensorEnabled = false;
                enqueueMessage(new String("7a0a"));
            } else {
                currentMode = 3;
                sensorEnabled = true;
                sendModeCommand();
            }
            updateButtonStates();

        } else if (id == R.id.btn_search_light) {
            if (currentMode == 0) {
                currentMode = -1;
                sensorEnabled = false;
                enqueueMessage(new String("7a0a"));
            } else {
                currentMode = 0;
                sensorEnabled = false;
                sendModeCommand();
            }
            updateButtonStates();

        } else if (id == R.id.btn_light) {
            if (currentMode == 1) {
                currentMode = -1;
                sensorEnabled = false;
                enqueueMessage(new String("7a0a"));
            } else {
                currentMode = 1;
                sensorEnabled = false;
                sendModeCommand();
            }
            updateButtonStates();

        } else if (id == R.id.btn_zoom) {
            if (currentMode == 2) {
                currentMode = -1;
                sensorEnabled = false;
                enqueueMessage(new String("7a0a"));
            } else {
                currentMode = 2;
                sensorEnabled = false;
                sendModeCommand();
            }
            updateButtonStates();

        } else if (id == R.id.btn_pre_page) {
            // Page keys use codes 17 and 18 through RemoteControl, not the UDP queue.
            RemoteControl.getInstance().sendRemoteKey(17);

        } else if (id == R.id.btn_next_page) {
            RemoteControl.getInstance().sendRemoteKey(18);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speech_tool);
        initViews();
        initSensorsAndThreads();

        // The id returned here is what onStart uses to register activityHandler, so this must run
        // before onStart.
        handlerId = MessageDispatcher.getInstance().registerCaller(2);
    }

    private int handlerId;

    @Override
    protected void onStart() {
        super.onStart();
        MessageDispatcher.getInstance().register(handlerId, activityHandler);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause stops the heartbeat; a thread that has already ended is replaced.
        heartbeatRunning = true;
        // If the old thread is still in its one-second sleep, resetting the flag lets it carry on,
        // so no second thread is started.
        if (!heartbeatThread.isAlive()) {
            heartbeatThread = new HeartbeatThread();
            heartbeatThread.start();
        }
    }

    ActivityHandler activityHandler = new ActivityHandler(this) {
        @Override
        public void dispatchMessage(Message msg, int caller) {
            super.dispatchMessage(msg, caller);
            switch (msg.what) {
                // Per its log text, message 4248 means the remote-control function is not
                // permitted, so the activity closes.
                case 4248:
                    Logger.logError(TAG, "have no permission to use this REMOTE_CONTROL function!");
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        MessageDispatcher.getInstance().unregister(activityHandler);
    }

    @Override
    protected void onDestroy() {
        // Heartbeat and sensors stop first so nothing new is queued. Clearing the queue keeps a
        // backlog from delaying the exit message or filling the queue ahead of it.
        heartbeatRunning = false;
        unregisterSensors();
        sendThread = null;
        heartbeatThread = null;
        sendQueue.clear();
        // The send thread sends the exit message, then ends and closes the socket.
        enqueueMessage(new String("9a0a"));
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        heartbeatRunning = false;
        super.onPause();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        Log.d(TAG, "onSensorChanged -- type = " + event.sensor.getType() + ", values = " + Arrays.toString(event.values));
        // While disabled, accelerometer readings are not tracked, so the first delta after
        // re-enabling spans the whole gap.
        if (sensorEnabled == false) {
            return;
        }

        switch (event.sensor.getType()) {

            case Sensor.TYPE_ACCELEROMETER:
                deltaX = event.values[0] - prevX;
                deltaZ = event.values[2] - prevZ;
                // A prevZ of 0 is taken as no earlier reading. Example: a first reading with z=9.6
                // yields deltas of 0 and stores 9.6 for next time.
                if (prevZ == 0) {
                    deltaX = 0;
                    deltaZ = 0;
                }
                prevX = event.values[0];
                prevZ = event.values[2];
                break;

            case Sensor.TYPE_MAGNETIC_FIELD:
                magneticValues = event.values.clone();
                break;

            case Sensor.TYPE_ORIENTATION:
                orientationValues = event.values.clone();
                break;

            case Sensor.TYPE_GYROSCOPE:
                sendGyroscopeEvent(event);
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    float[] accelerometerValues = new float[3];
    float[] gravityValues = new float[3];
    float[] magneticValues = new float[3];
    float[] orientationValues = new float[3];


}
