/*
 * Connects to one USB serial device through its CDC data interface and exchanges framed messages
 * with it. SearchForDevice() picks an attached device with the matching vendor and product ids and
 * a CDC data interface, then asks the user for permission; the broadcast receiver registered in
 * the constructor calls connect() once permission is granted. connect() claims the interface,
 * finds the bulk endpoints, configures the line and starts a reader thread, recording its progress
 * in connecting_stage so stop() undoes only the steps that succeeded. Writes run synchronously on
 * the caller's thread, while the reader thread polls the in endpoint and hands received bytes to
 * the frame processor.
 */
package com.syvador.velograph_ii;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Iterator;

public class USBConnectionService extends ConnectionServiceHandlered
{
    /**
     * Used both for the PendingIntent and for the receiver's filter, so the receiver only reacts
     * to replies to its own permission requests.
     */
    public static final String ACTION_USB_PERMISSION = "com.syvador.velograph_ii.action.GET_USB_PERMISSION";
    private static final String TAG = "VELOGRAPH_USB";
    private static final int DeviceVID = 0x0483;
    private static final int DevicePID = 0x5740;

    /**
     * Milliseconds: control requests and bulk writes may block up to USB_TIMEOUT, while each read
     * poll gives up after USB_WAIT_TIME so the reader rechecks the state at least that often.
     */
    protected static final int USB_TIMEOUT = 1000;
    protected static final int USB_WAIT_TIME = 100;

    // Indicates the data is allowed to flow from host to device
    private static final int CDC_REQTYPE_HOST2DEVICE = 0x21;

    // Command to set some line coding information to communication device
    private static final int CDC_SET_LINE_CODING = 0x20;

    // Command to set signal line state
    private static final int CDC_SET_CONTROL_LINE_STATE = 0x22;

    private static final int CDC_CONTROL_LINE_OFF = 0;
    private static final int CDC_CONTROL_LINE_ON = 3;

    /**
     * Seven bytes sent as the data stage of the line-coding request in connect().
     */
    private static final byte[] CDC_DEFAULT_LINE_CODING = {(byte) 0, (byte) 0xc2, (byte) 0x01, (byte) 0, (byte) 0, (byte) 0, (byte) 8};

    /**
     * How far connect() got: 0 once the device is opened, 1 after the interface is claimed, 2
     * after the endpoint search, 3 and 4 before each control request, 5 once the reader is
     * started. stop() starts undoing from this value.
     */
    protected int connecting_stage = 0;

    protected UsbManager manager;
    protected UsbDevice device;
    protected UsbDeviceConnection connection;

    private ConnectedThread mConnectedThread = null;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    private UsbInterface mInterface;
    private VelographII_act a_parent;
    private PendingIntent permission_intent;
    BroadcastReceiver usbReceiver;

    public USBConnectionService(VelographII_act activity, Handler handler)
    {
        super(handler);
        a_parent = activity;
        manager = (UsbManager) a_parent.getSystemService(Context.USB_SERVICE);
        device = null;
        // FLAG_MUTABLE lets the system add the granted flag to the broadcast; setPackage keeps
        // that broadcast inside this app.
        permission_intent = PendingIntent.getBroadcast(a_parent, 0, new Intent(ACTION_USB_PERMISSION).setPackage(a_parent.getPackageName()), PendingIntent.FLAG_MUTABLE);
        IntentFilter permission_filter = new IntentFilter(ACTION_USB_PERMISSION);
        usbReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (ACTION_USB_PERMISSION.equals(intent.getAction()))
                {
                    boolean permission_granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    Log.d(TAG, "USB permission result: granted=" + permission_granted + ", device=" + device);
                    if(permission_granted)
                    {
                        // Uses whatever device the last SearchForDevice() call chose.
                        connect();
                    }
                    else
                    {
                        Log.e(TAG, "USB permission denied");
                    }
                }
            }
        };

        // Stays registered until stopReceiver() is called.
        a_parent.registerReceiver(usbReceiver, permission_filter, Context.RECEIVER_NOT_EXPORTED);
        Log.d(TAG, "USBConnectionService initialized");
    }

    @Override
    public boolean PutDataToDevice(byte com_type, byte[] data)
    {
        if(this.mState != STATE_CONNECTED)
        {
            return false;
        }
        else
        {
            // Blocks the caller until the bulk transfer completes or USB_TIMEOUT expires.
            return mConnectedThread.write(com_type, data);
        }
    }

    @Override
    public void GetDataFromDevice(byte com_type)
    {
        if(this.mState != STATE_CONNECTED)
        {
            return;
        }
        // Nothing is returned here; the device's reply reaches the Handler through the reader
        // thread.
        mConnectedThread.write_for_read(com_type);
    }

    /**
     * Returns the index of the first interface whose class is CDC data, or -1 if there is none;
     * connect() passes this index to getInterface().
     */
    protected static int findCDCInterface(UsbDevice dev)
    {
        int iface_count = dev.getInterfaceCount();
        for (int i = 0; i < iface_count; i++)
        {
            UsbInterface usb_if = dev.getInterface(i);
            if (usb_if.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA)
            {
                return i;
            }
        }
        return -1;
    }

    protected static boolean isCdcDevice(UsbDevice dev)
    {
        int cdcInterface = USBConnectionService.findCDCInterface(dev);
        // Any valid index counts, including a device whose first interface is the data interface.
        return(cdcInterface >= 0);
    }


    public void SearchForDevice()
    {
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        UsbDevice candidate;
        Log.d(TAG, "SearchForDevice: detected devices count=" + deviceList.size());
        // Cleared first so a failed search leaves no device from an earlier one. The loop stops at
        // the first match, and since HashMap order is unspecified, either of two matching devices
        // may be picked.
        device = null;
        while ((device == null) && deviceIterator.hasNext())
        {
            candidate = deviceIterator.next();
            Log.d(TAG, "USB candidate: vid=0x" + Integer.toHexString(candidate.getVendorId())
                    + ", pid=0x" + Integer.toHexString(candidate.getProductId())
                    + ", interfaces=" + candidate.getInterfaceCount());
            if ((candidate.getVendorId() == DeviceVID) && (candidate.getProductId() == DevicePID))
            {
                if (isCdcDevice(candidate))
                {
                    device = candidate;
                }
            }
        }
        if (device != null)
        {
            Log.d(TAG, "Matching USB device found, requesting permission");
            // Returns at once; the user's answer arrives later in usbReceiver.
            manager.requestPermission( device, permission_intent);
        }
        else
        {
            Log.e(TAG, "No suitable USB device found for vid/pid");
            Toast.makeText(a_parent, a_parent.getResources().getString(R.string.unable_connect_usb_device), Toast.LENGTH_LONG).show();
        }
    }

    // Sends a CDC class request from host to device on the control endpoint
    // wIndex depends on the interface number
    private static final int wIndex = 0;
    private int setControlCommand(int request, int value, byte[] data)
    {
        int dataLength = 0;
        if(data != null)
        {
            dataLength = data.length;
        }
        // controlTransfer() returns a negative value on failure, which connect() checks for.
        return connection.controlTransfer(CDC_REQTYPE_HOST2DEVICE, request, value, wIndex, data, dataLength, USB_TIMEOUT);
    }

    public void connect()
    {
        Log.d(TAG, "connect() start, device=" + device);
        int index = findCDCInterface(device);
        if (index < 0)
        {
            Log.e(TAG, "CDC interface not found");
            return;
        }
        // If opening fails, neither the state nor connecting_stage is changed.
        connection = manager.openDevice( device);
        if(connection == null)
        {
            Log.e(TAG, "openDevice returned null");
            return;
        }
        // Set only after the device is open, so a stop() after a failed claim still closes the
        // connection in case 0.
        connecting_stage = 0;
        setState(STATE_CONNECTING);
        mInterface = device.getInterface(index);
        if(!connection.claimInterface(mInterface, true))
        {
            Log.e(TAG, "claimInterface failed");
            stop();
            return;
        }
        Log.d(TAG, "claimInterface success");
        connecting_stage = 1;
        int numberOfDataIfaceEndpoints = mInterface.getEndpointCount();
        // Locate the bulk endpoint
        for(int j = 0; j < numberOfDataIfaceEndpoints; j++)
        {
            UsbEndpoint usb_ep = mInterface.getEndpoint(j);
            // If the interface has several bulk endpoints in one direction, the last one found is
            // kept.
            if((usb_ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) && (usb_ep.getDirection() == UsbConstants.USB_DIR_IN))
            {
                inEndpoint = usb_ep;
            }
            else if((usb_ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) && (usb_ep.getDirection() == UsbConstants.USB_DIR_OUT))
            {
                outEndpoint = usb_ep;
            }
        }
        Log.d(TAG, "Endpoints detected: in=" + (inEndpoint != null) + ", out=" + (outEndpoint != null));
        connecting_stage = 2;
        if((outEndpoint == null) || (inEndpoint == null))
        {
            Log.e(TAG, "Required bulk endpoints not found");
            stop();
            return;
        }

        connecting_stage = 3;
        // Example: if this request fails, stage 3 makes stop() clear the endpoints, release the
        // interface and close the connection, without sending the line-off request.
        if(setControlCommand(CDC_SET_LINE_CODING, 0, CDC_DEFAULT_LINE_CODING) < 0)
        {
            Log.e(TAG, "CDC_SET_LINE_CODING failed");
            stop();
            return;
        }
        Log.d(TAG, "CDC_SET_LINE_CODING success");

        connecting_stage = 4;
        if(setControlCommand(CDC_SET_CONTROL_LINE_STATE, CDC_CONTROL_LINE_ON, null) < 0)
        {
            Log.e(TAG, "CDC_SET_CONTROL_LINE_STATE(ON) failed");
            stop();
            return;
        }
        Log.d(TAG, "CDC_SET_CONTROL_LINE_STATE(ON) success");

        connecting_stage = 5;
        mConnectedThread = new ConnectedThread();
        mConnectedThread.start();
        setState(STATE_CONNECTED);
        Log.d(TAG, "USB connected, thread started");
    }

    @Override
    public void stop()
    {
        Log.d(TAG, "stop() called, state=" + mState + ", connecting_stage=" + connecting_stage);

        // STATE_CONNECTED forces stage 5 and falls into STATE_CONNECTING. The inner cases have no
        // breaks on purpose: each undoes its own step and continues into the earlier ones down to
        // case 0.
        switch(mState)
        {
            case STATE_CONNECTED:
                connecting_stage = 5;
            case STATE_CONNECTING:
            {
                // Undo the connection steps in reverse order of connecting_stage
                switch (connecting_stage)
                {
                    case 5:
                    {
                        if (mConnectedThread != null)
                        {
                            // Written directly so the reader's loop condition fails; the NONE
                            // message is posted only once, by setState() after the cleanup.
                            mState = STATE_NONE;
                            try
                            {
                                // The interrupt ends a sleep(5) with InterruptedException, and
                                // join() waits for the reader to leave before the connection it
                                // uses is closed.
                                mConnectedThread.interrupt();
                                mConnectedThread.join();
                            } catch (InterruptedException e)
                            {
                            }
                            // Called after join(), so the reader no longer touches read_buffer.
                            mConnectedThread.cancel();
                            mConnectedThread = null;
                        }
                    }
                    case 4:
                        setControlCommand(CDC_SET_CONTROL_LINE_STATE, CDC_CONTROL_LINE_OFF, null);
                    case 3:
                    case 2:
                        outEndpoint = null;
                        inEndpoint = null;
                    case 1:
                    {
                        Log.d(TAG, "Releasing interface");
                        connection.releaseInterface(mInterface);
                        mInterface = null;
                    }
                    case 0:
                    {
                        Log.d(TAG, "Closing USB connection");
                        connection.close();
                        connection = null;
                        break;
                    }
                }
                setState(STATE_NONE);
                Log.d(TAG, "USB state set to NONE");
                break;
            }
            // Nothing is held in other states, so only the NONE state is reported.
            default:
            {
                setState(STATE_NONE);
                Log.d(TAG, "USB state set to NONE");
                break;
            }
        }
    }

    public void stopReceiver()
    {
        if (usbReceiver != null)
        {
            Log.d(TAG, "Unregister USB receiver");
            a_parent.unregisterReceiver(usbReceiver);
            // Cleared so that a second call does not unregister again.
            usbReceiver = null;
        }
    }

    private class ConnectedThread extends BasicConnectedThread
    {
        public byte[] read_buffer;

        public ConnectedThread()
        {
            super();
            read_buffer = new byte[2048];
        }

        @Override
        public void run()
        {
            // Ends once stop() leaves STATE_CONNECTED or interrupts the thread.
            while(mState == STATE_CONNECTED)
            {
                try
                {
                    // Returns the number of bytes read, or a negative value on timeout or error;
                    // any non-positive result leads to a short sleep before the next poll.
                    int len = connection.bulkTransfer( inEndpoint, read_buffer, read_buffer.length, USB_WAIT_TIME);
                    if(len > 0)
                    {
                        Log.d(TAG, "USB RX bytes=" + len);
                        if(len > 2048)
                        {
                            System.arraycopy(read_buffer, len - 2048, hdlc_processor.in_buffer, hdlc_processor.NotIncrementedOffset(len), 2048);
                        }
                        else
                        {
                            System.arraycopy(read_buffer, 0, hdlc_processor.in_buffer, hdlc_processor.NotIncrementedOffset(len), len);
                        }
                        // Runs after each copy so received frames are handled as bytes arrive.
                        check_send_res_data();
                    }
                    else
                    {
                        sleep(5);
                    }
                } catch (InterruptedException e)
                {
                    break;
                }
            }
        }

        public boolean write(byte com_type, byte[] data)
        {
            byte[] bytesToWrite = hdlc_processor.hdlc_out_processed(generate_write_cmd(com_type, data));
            int sent = connection.bulkTransfer( outEndpoint, bytesToWrite, bytesToWrite.length, USB_TIMEOUT);
            // True only if the whole framed buffer was accepted; a negative or short count gives
            // false.
            boolean ok = (sent == bytesToWrite.length);
            Log.d(TAG, "USB TX put: com_type=" + com_type + ", payload=" + data.length + ", sent=" + sent + ", ok=" + ok);
            return ok;
        }

        protected void write_for_read(byte com_type)
        {
            generate_write_for_read_cmd(com_type);
            // generate_write_for_read_cmd() fills res_write_buffer, which is then framed and sent;
            // the byte count is only logged, not returned.
            byte[] bytesToWrite = hdlc_processor.hdlc_out_processed(res_write_buffer);
            int sent = connection.bulkTransfer( outEndpoint, bytesToWrite, bytesToWrite.length, USB_TIMEOUT);
            Log.d(TAG, "USB TX req: com_type=" + com_type + ", sent=" + sent);
        }

        @Override
        public void cancel()
        {
            read_buffer = null;
            super.cancel();
        }
    }
}
