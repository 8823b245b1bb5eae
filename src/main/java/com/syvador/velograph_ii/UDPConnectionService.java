package com.syvador.velograph_ii;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * UDP transport. One worker thread holds the socket and sends one datagram for each request
 * handed to it, and a second thread receives replies and posts them to the Handler. Requests are
 * accepted only in state 3.
 */
public class UDPConnectionService extends ConnectionService
{
    private final Handler mHandler;
    private String ip_addres;
    private SetupSendThread mSetupSendThread = null;
    private int mState = STATE_NONE;

    public UDPConnectionService(Handler handler)
    {
        mHandler = handler;
    }

    @Override
    protected void setState(int state)
    {
        // Posts message 1 with the new state as arg1. Every change made through here reaches the
        // Handler, but direct writes to mState do not.
        mState = state;
        // Give the new state to the Handler so the UI Activity can update
        mHandler.obtainMessage(1, state, -1).sendToTarget();
    }

    @Override
    public synchronized int getState()
    {
        return mState;
    }

    public String GetIPaddr()
    {
        return ip_addres;
    }

    public void SetIPaddr(String ip_addr)
    {
        ip_addres = ip_addr;
    }

    /**
     * Returns false only when no worker was ever created. It returns true even when the worker is
     * no longer alive. The worker is always signalled and joined, also while it is still setting
     * up or has not yet entered run().
     */
    protected boolean stop_setupsendthread()
    {
        boolean rt = true;
        if (mSetupSendThread != null)
        {
            // run() holds this same monitor except while parked in wait(), so this block only
            // gets in once the worker waits, before it enters run() or after it has returned.
            // The state 0 and the stop request are set here so the worker cannot overwrite
            // them with state 3: a waiting worker wakes, closes the socket, joins the receiver
            // and leaves its loop; a worker not yet in run() sees stop_request before state 3
            // and returns. Callers waiting to hand a request wake too and give up.
            synchronized(mSetupSendThread)
            {
                mSetupSendThread.stop_request = true;
                mState = STATE_NONE;
                mSetupSendThread.notifyAll();
            }
            try
            {
                // Blocks the caller until the worker has closed the socket and joined the
                // receive thread, if it had started one.
                mSetupSendThread.join();
                Log.d("Wifi__", "thread join ok");
            }
            catch (InterruptedException e)
            {
                Message msg = mHandler.obtainMessage(6);
                Bundle bundle = new Bundle();
                bundle.putString("TOAST", "Interrupt on stopping thread");
                msg.setData(bundle);
                mHandler.sendMessage(msg);
            }
        }
        else
        {
            rt = false;
        }
        return rt;
    }

    /**
     * Stops any previous worker first, so that only one socket and one receive thread exist. State
     * 3 is set later by the new worker, once its socket and address are ready.
     */
    public void start() 
    {
        stop_setupsendthread();
        // Start the thread to connect with the given device
        mSetupSendThread = new SetupSendThread();
        mSetupSendThread.start();
    }

    @Override
    public void stop()
    {
        // State 0 is posted only if a worker existed. With no worker, nothing is sent to the
        // Handler.
        if (stop_setupsendthread())
        {
            setState(STATE_NONE);
            // Necessary after quitting thread
            mSetupSendThread = null;
        }
    }

    /**
     * True means the request was handed to the worker, not that the datagram was sent. Send errors
     * arrive later as message 6. While the worker still holds an earlier request, the caller waits
     * until it is taken; false if the worker is stopped meanwhile or the wait is interrupted.
     */
    @Override
    public boolean PutDataToDevice(byte com_type, byte[] data)
    {
        if (mState != STATE_CONNECTED)
        {
            return false;
        }
        // The fields are written inside the monitor, which the worker holds while it builds a
        // frame, and only once the previous request has been taken, so none is lost or mixed.
        synchronized(mSetupSendThread)
        {
            if (!PreviousRequestTaken())
            {
                return false;
            }
            mSetupSendThread.SetWrite(com_type, data);
            mSetupSendThread.notifyAll();
        }
        return true;
    }

    /**
     * Nothing is returned here. A reply, if one comes, arrives from the receive thread as message
     * 3.
     */
    @Override
    public void GetDataFromDevice(byte com_type)
    {
        if(mState != STATE_CONNECTED)
        {
            return;
        }
        // As in PutDataToDevice(): waits until the previous request has been taken.
        synchronized(mSetupSendThread)
        {
            if (!PreviousRequestTaken())
            {
                return;
            }
            mSetupSendThread.SetWriteForRead(com_type);
            mSetupSendThread.notifyAll();
        }
    }

    /**
     * Called inside the worker's monitor. Waits while the worker still holds an earlier request;
     * false if the worker was stopped meanwhile or the wait was interrupted.
     */
    private boolean PreviousRequestTaken()
    {
        try
        {
            while (mSetupSendThread.pending && mState == STATE_CONNECTED)
            {
                mSetupSendThread.wait();
            }
        }
        catch (InterruptedException e)
        {
            return false;
        }
        return mState == STATE_CONNECTED;
    }

    private class SetupSendThread extends Thread
    {
        InetAddress address;
        DatagramSocket socket;
        byte com_type;
        byte data[];
        /**
         * All datagrams go to this fixed port on the address resolved at thread start.
         */
        int port = 2000;
        protected ByteBuffer res_write_buf;
        protected byte[] res_write_buffer;

        /**
         * Set by stop_setupsendthread() under this monitor; a worker that has not yet set state 3
         * then closes its socket and returns.
         */
        boolean stop_request = false;
        /**
         * True from SetWrite()/SetWriteForRead() until the worker has sent that request. Both are
         * set and cleared under this monitor.
         */
        boolean pending = false;

        boolean write_for_read = false;
        public void SetWrite(byte com_type_, byte[] data_)
        {
            write_for_read = false;
            com_type = com_type_;
            data = data_;
            pending = true;
        }

        public void SetWriteForRead(byte com_type_)
        {
            write_for_read = true;
            com_type = com_type_;
            pending = true;
        }

        /**
         * Synchronized so that wait() can be called on this object. Callers and
         * stop_setupsendthread() are also kept out during setup and while a send is in progress.
         */
        @Override
        public synchronized void run()
        {
            int BUF_SIZE = 2;
            // Six bytes, as 3 * 2: type byte, com_type, a two-byte zero length, and two checksum
            // bytes. Little-endian applies to putChar.
            res_write_buf = ByteBuffer.allocate(3*BUF_SIZE);
            res_write_buf.order(ByteOrder.LITTLE_ENDIAN);
            // The backing array is what gets sent, so the bytes put into the ByteBuffer are the
            // packet contents.
            res_write_buffer = res_write_buf.array();
            {
                try 
                {
                    socket = new DatagramSocket();
                    Log.d("Wifi__", "Socket OK");
                } catch (SocketException e)
                {
                    Message msg = mHandler.obtainMessage(6);
                    Bundle bundle = new Bundle();
                    bundle.putString("TOAST", "Socket create error");
                    msg.setData(bundle);
                    mHandler.sendMessage(msg);
                    Log.e("Wifi__", e+"");
                    return;
                }
            }
            {
                try
                {
                    // ip_addres is read once here. A later SetIPaddr() only takes effect after
                    // start().
                    address = InetAddress.getByName(ip_addres);
                    Log.d("Wifi__", "upd ip "+address);
                } catch (UnknownHostException e)
                {
                    Message msg = mHandler.obtainMessage(6);
                    Bundle bundle = new Bundle();
                    bundle.putString("TOAST", "Unknown Host");
                    msg.setData(bundle);
                    mHandler.sendMessage(msg);

                    // The state never reaches 3 on this path, so PutDataToDevice() and
                    // GetDataFromDevice() keep refusing.
                    socket.close();
                    socket = null;
                    return;
                }
            }
            if (stop_request)
            {
                socket.close();
                socket = null;
                return;
            }
            // State 3 is posted before the first wait(). A caller's request issued now blocks until
            // the worker parks.
            setState(STATE_CONNECTED);

            {
                // The receiver shares this socket, and its loop ends once the socket is closed.
                ReseiveThread RecThread = new ReseiveThread(socket);
                RecThread.start();
                Log.d("Wifi__", "---------- upd ip rec thread start ----------");
                try
                {
                    while(mState != STATE_NONE)
                    {
                        while (!pending && mState != STATE_NONE)
                        {
                            wait();
                        }

                        // Each pending request in state 3 is sent as exactly one datagram, built
                        // from the request fields.
                        switch (mState)
                        {
                            case STATE_NONE:
                            {
                                Log.d("Wifi__", "upd case NONE ");
                                // The socket is closed before the join. This makes the receiver's
                                // blocking receive() fail so its loop can end; joining first would
                                // wait forever.
                                socket.close();
                                RecThread.join();
                                socket = null;
                                break;
                            }
                            case STATE_CONNECTED:
                            case STATE_CONNECTING:
                            {
                                Log.d("Wifi__", "upd ip socket connected ");
                                if(write_for_read)
                                {
                                    StrictMode.ThreadPolicy policy = StrictMode.getThreadPolicy(); // temporarily permit network access
                                    StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitNetwork().build());
                                    try 
                                    {
                                        ((Buffer) res_write_buf).position( 0 );
                                        // Read request frame: type 4, com_type, length 0. The two
                                        // checksum bytes cover the first four bytes.
                                        res_write_buf.put(CMD_REQ);
                                        res_write_buf.put(com_type);
                                        res_write_buf.putChar((char)0);
                                        FCS16Calculator.addfcs16(res_write_buffer, 0, 4);
                                        Log.d("Wifi__", "res write buf contents "+Arrays.toString(res_write_buf.array()));
                                        DatagramPacket packet = new DatagramPacket(res_write_buffer, res_write_buffer.length, address, port);
                                        Log.d("Wifi__", "Packet contents "+Arrays.toString(packet.getData()));

                                        socket.send(packet);
                                        Log.d("Wifi__", "msg sent ");

                                    } catch (IOException e)
                                    {
                                        Message msg = mHandler.obtainMessage(6);
                                        Bundle bundle = new Bundle();
                                        Log.e("Wifi__", "Error while sending msg "+e.getLocalizedMessage());
                                        bundle.putString("TOAST", "Exception on write " + e.getLocalizedMessage());
                                        msg.setData(bundle);
                                        mHandler.sendMessage(msg);
                                        e.printStackTrace();
                                    }
                                    finally
                                    {
                                        StrictMode.setThreadPolicy(policy); //turn policy back
                                    }
                                }
                                else
                                {
                                    try
                                    {
                                        // Size is a 4-byte header, the payload, and a 2-byte
                                        // checksum. For example, 10 data bytes give a 16-byte
                                        // datagram with the length field 0x0A 0x00.
                                        ByteBuffer out_res = ByteBuffer.allocate(4 + data.length + 2*1);
                                        out_res.order(ByteOrder.LITTLE_ENDIAN);
                                        out_res.put(CMD_PUT);
                                        out_res.put(com_type);
                                        out_res.putChar((char)(data.length));
                                        byte[] out_ = out_res.array();
                                        // The payload is copied straight into the backing array at
                                        // offset 4. The ByteBuffer position is never used for the
                                        // send.
                                        System.arraycopy(data, 0, out_, 4, data.length);
                                        // The checksum covers the header plus payload, data.length
                                        // + 4 bytes. It fills the last two bytes.
                                        FCS16Calculator.addfcs16(out_, 0, data.length+4);

                                        DatagramPacket packet = new DatagramPacket(out_, out_.length, address, port);
                                        socket.send(packet);
                                        ((Buffer) out_res).clear();
                                    } catch (IOException e)
                                    {
                                        Message msg = mHandler.obtainMessage(6);
                                        Bundle bundle = new Bundle();
                                        bundle.putString("TOAST", "Exception on write " + e.getLocalizedMessage());
                                        msg.setData(bundle);
                                        mHandler.sendMessage(msg);
                                        Log.e("Wifi__", "Error when !write_for_read "+e.getLocalizedMessage());
                                    }
                                }
                                // The request is taken; a caller waiting to hand the next one
                                // may go on.
                                pending = false;
                                notifyAll();
                                break;
                            }
                        }
                    }
                } catch (InterruptedException e)
                {
                    Message msg = mHandler.obtainMessage(6);
                    Bundle bundle = new Bundle();
                    bundle.putString("TOAST", "Exception on write "+e.getLocalizedMessage());
                    msg.setData(bundle);
                    mHandler.sendMessage(msg);
                    // The receiver is not joined here. It ends on its own once receive() fails on
                    // the closed socket.
                    socket.close();
                }
            }
        }
    }

    /**
     * Forwards valid replies to the Handler until the socket is closed. Datagrams longer than 1024
     * bytes are cut to the buffer size.
     */
    private class ReseiveThread extends Thread
    {
        public static final int BUFFER_LENGTH = 1024;
        byte[] buffer = new byte[BUFFER_LENGTH];
        DatagramSocket socket;
        DatagramPacket res_packet;

        ReseiveThread(DatagramSocket soc)
        {
            socket = soc;
        }

        @Override
        public void run()
        {
            while ((socket != null) && (!socket.isClosed()))
            {
                // A fresh packet restores the full buffer length. receive() shrinks a packet's
                // length to the last datagram's size.
                res_packet = new DatagramPacket(buffer, buffer.length);
                try
                {
                    socket.receive(res_packet);
                    Log.d("Wifi__", "upd ip socket rec ___________ ");
                } catch(IOException e)
                {
                    // receive errors are ignored, the next packet is awaited
                    continue;
                }
                {
                    int len = res_packet.getLength();
                    // Four bytes is the smallest frame that holds a two-byte header and a two-byte
                    // checksum.
                    if(len >= 4)
                    {
                        byte[] res_buf = res_packet.getData();
                        // Frames failing the checksum over the first len - 2 bytes are dropped
                        // without notice.
                        if(FCS16Calculator.checkfcs16(res_buf, 0, len-2))
                        {
                            // Byte 0 selects the handling, and byte 1 is passed as arg2 of the
                            // message.
                            byte com_type = res_buf[0];
                            byte cmd_type = res_buf[1];
                            Message msg;

                            switch (com_type)
                            {
                                case SUBM_CMD_REQ:
                                {
                                    // Needs the 4-byte header plus the 2-byte checksum.
                                    if (len < 6)
                                    {
                                        break;
                                    }
                                    // The payload size comes from the datagram length, not from
                                    // bytes 2 and 3. For example, len 16 yields 10 data bytes
                                    // starting at offset 4.
                                    len = len - 6;
                                    byte[] data = new byte[len];
                                    System.arraycopy( res_buf, 4, data, 0, len);
                                    // The data is copied out because buffer is overwritten by the
                                    // next receive().
                                    msg = mHandler.obtainMessage(3, com_type, cmd_type, data);
                                    mHandler.sendMessage(msg);
                                    break;
                                }
                                // Posted without a payload. All other frame types are ignored.
                                case SUBM_CMD_PUT:
                                {
                                    msg = mHandler.obtainMessage(3, com_type, cmd_type);
                                    mHandler.sendMessage(msg);
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }
}
