package com.calretec.smarthome.bean;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;

public class HomeServerSocket {
    /**
     * Static, so the socket and server thread are shared by every instance of this class.
     */
    static Socket mSocket;
    static ServerThread mThread;

    /**
     * Set by Logout and cleared when a new ServerThread is built.
     */
    private boolean isLogout = false;
    ArrayList<IDeviceInfoCallBack> mCallbacks = new ArrayList<IDeviceInfoCallBack>();
    IAuthorUiCallBack mUiCb = null;
    ArrayList<DeviceInfo> devices = new ArrayList<DeviceInfo>();
    ArrayList<DeviceInfo> slaveDevices = new ArrayList<DeviceInfo>();
    iModifyNickNameCallback mChangeNamecb = null;
    String strTempAccount = "";

    RecentMsgCallBack mMsgCb = null;
    public interface RecentMsgCallBack
    {
         void UpdateRecentMsg(String from,String msgbody);
    }
    public interface IAuthorUiCallBack{
        void onGetNickname(String mac,String nickname);
        void onQuery(String from,int cmd);
        void onDone();
    }

    public interface iModifyNickNameCallback{
        void onChangeSuccess(String str);
        void onChangeFail(String str);
    }

    public interface iDeviceUpdateCb
    {
        void onUpdate();
    }
    iDeviceUpdateCb mDeviceCb = null;

    class SendBuf
    {
        public byte pSendbuf[] = null;
    }

    boolean isClockCmd = false;
    boolean isTemperatureCmd = false;
    long last_cmd = 0;

    OutputStream os = null;
    Handler mHandler = null;

    /**
     * Writes a single byte of value 1 every two minutes while the socket is open. An interrupt
     * during the sleep is swallowed, so the loop stops only when the socket closes or a write
     * throws.
     */
    class HeartBeatThread extends Thread
    {
        public void run(){
            boolean running = true;
            while(mSocket!=null && !mSocket.isClosed() && mSocket.isConnected() && running)
            {
                try{
                    sleep(2*60*1000); //2 min.
                }catch (Exception ex){

                }
                try{
                    if(os!=null)
                    {
                        byte bb[] = new byte[1];
                        bb[0] = 1;
                        os.write(bb);
                        os.flush();
                    }
                }catch (Exception ex){
                    running = false;
                }

            }
        }
    }

    class ServerThread extends Thread
    {
        String strIp = null;
        int port = 18080;
        boolean isRunning = false;
        HeartBeatThread mHeartThread = null;
        SendThread mSendThread = null;
        /**
         * Shadows the outer strTempAccount, so setTempAccount changes only this thread's copy.
         */
        String strTempAccount = null;
        boolean has_sync_msg = false;
        /**
         * Creating a server thread clears the logout flag. The thread is a daemon, so it does not
         * keep the process alive.
         */
        public ServerThread(String strip ,int nport){
            isLogout = false;
            strIp = strip;
            port = nport;
            setDaemon(true);
        }
        public void setTempAccount(String account)
        {
            strTempAccount = account;
        }
        /**
         * The heartbeat is interrupted and joined, and the join returns only after the socket is
         * gone. The send thread is also interrupted and joined, and both references are cleared so
         * a later call does nothing.
         */
        public void closeHeartBeat()
        {
            if(mHeartThread!=null)
            {
                try{
                    mHeartThread.interrupt();
                    mHeartThread.join();
                }catch (Exception ex)
                {}
            }
            mHeartThread = null;

            if(mSendThread!=null)
            {
                mSendThread.interrupt();
                try{
                    mSendThread.join();
                }catch (Exception ex)
                {}
                mSendThread = null;
            }
        }
        public void addSend(SendBuf buf)
        {
            // Without a send thread the buffer is dropped, and no error reaches the caller or the
            // handler.
            if(mSendThread!=null)
            {
                SendBuf lastbuf = mSendThread.getLastBuf();
                boolean isSame = false;
                if(lastbuf!=null&&lastbuf.pSendbuf!=null)
                {
                    isSame = true;
                    if(buf.pSendbuf!=null&&buf.pSendbuf.length==lastbuf.pSendbuf.length){
                        for (int i=0;i<buf.pSendbuf.length&&isSame;i++)
                        {
                            if(buf.pSendbuf[i]!=lastbuf.pSendbuf[i])
                            {
                                isSame = false;
                            }
                        }
                    }

                }
                if(!isSame)
                    mSendThread.addBuf(buf);
            }
        }
    }

    private boolean exit = false;

    public void W240SetSound(final String strMac, final boolean door_ring, final int duration)
    {
        new Thread(){
            public void run(){
                int tt = duration;
                try{
                    // Waits 200 ms once when the server thread is missing or not running. There is
                    // no retry, so if it is still not ready the not-connected branch below reports
                    // it.
                    if(mThread==null || !mThread.isRunning)
                    {
                        sleep(200);
                    }
                }catch (Exception e){
                }
                // Duration is clamped to 0..600: -5 becomes 0 and 900 becomes 600. The frame is
                // mac#W240#002#<1 for door ring, else 0>#<duration>.
                if(tt<0)
                {
                    tt = 0;
                }
                else if(tt>=600)
                {
                    tt = 600;
                }
                if(mSocket!=null&&mSocket.isConnected()&& mThread!=null)
                {
                    String strcmd = strMac + "#W240#002#0#" + tt;
                    strcmd = door_ring?strMac + "#W240#002#1#" + tt:strcmd;
                    byte baa[] = strcmd.getBytes();
                    try{

                        SendBuf buf = new SendBuf();
                        buf.pSendbuf = new byte[baa.length];
                        System.arraycopy(baa, 0, buf.pSendbuf, 0, baa.length);
                        mThread.addSend(buf);
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                        if(mHandler!=null)
                        {
                            String msg = e.getLocalizedMessage();
                            Message mmm = mHandler.obtainMessage();
                            mmm.obj = msg;
                            mmm.what =  261;
                            mHandler.sendMessage(mmm);
                        }
                    }
                }else{
                    if(mHandler!=null)
                    {

                        Message mmm = mHandler.obtainMessage();
                        mmm.obj = "";
                        mmm.what =  261;
                        mHandler.sendMessage(mmm);
                    }
                }

            }
        }.start();
    }
    public void W240SwitchAlarmMode(final String strMac, final int mode)
    {
        new Thread(){
            public void run(){
                try{
                    if(mThread==null || !mThread.isRunning)
                    {
                        sleep(200);
                    }
                }catch (Exception e){
                }
                if(mSocket!=null&&mSocket.isConnected()&& mThread!=null)
                {
                    String strcmd = strMac + "#W240#001#" + mode;
                    byte baa[] = strcmd.getBytes();
                    try{

                        SendBuf buf = new SendBuf();
                        buf.pSendbuf = new byte[baa.length];
                        System.arraycopy(baa, 0, buf.pSendbuf, 0, baa.length);
                        mThread.addSend(buf);
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                        if(mHandler!=null)
                         {
                             String msg = e.getLocalizedMessage();
                             Message mmm = mHandler.obtainMessage();
                             mmm.obj = msg;
                             mmm.what =  261;
                             mHandler.sendMessage(mmm);
                         }
                    }
                }else{
                    if(mHandler!=null)
                    {

                        Message mmm = mHandler.obtainMessage();
                        mmm.obj = "";
                        mmm.what =  261;
                        mHandler.sendMessage(mmm);
                    }
                }

            }
        }.start();
    }

    /**
     * Always returns true; this only schedules a mac#1# frame. Failure is reported only through
     * the handler as what 261.
     */
    public boolean Login(final String strMac)
    {
        boolean bRet = true;
        new Thread(){
            public void run(){
                try{
                    if(mThread==null || !mThread.isRunning)
                    {
                        sleep(200);
                    }
                }catch (Exception e){
                }
                if(mSocket!=null&&mSocket.isConnected()&& mThread!=null)
                {
                    String strcmd = strMac + "#1#";

                    byte baa[] = strcmd.getBytes();
                    try{

                        SendBuf buf = new SendBuf();
                        buf.pSendbuf = new byte[baa.length];
                        System.arraycopy(baa, 0, buf.pSendbuf, 0, baa.length);
                        mThread.addSend(buf);
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                        if(mHandler!=null)
                        {
                            String msg = e.getLocalizedMessage();
                            Message mmm = mHandler.obtainMessage();
                            mmm.obj = msg;
                            mmm.what =  261;
                            mHandler.sendMessage(mmm);
                        }
                    }
                }else{
                    if(mHandler!=null)
                    {

                        Message mmm = mHandler.obtainMessage();
                        mmm.obj = "";
                        mmm.what =  261;
                        mHandler.sendMessage(mmm);
                    }
                }

            }
        }.start();

        return  bRet;
    }

    /**
     * Callbacks are told about the offline state right away on the caller's thread. Then the
     * socket is closed and the server thread is interrupted in the background. Unlike Logout, this
     * stops neither the heartbeat nor the send thread and joins nothing.
     */
    public void offLine()
    {
        for(int i=0;i<mCallbacks.size();i++)
        {
            mCallbacks.get(i).updateOffline();
        }
        new Thread(){
            public void run(){
                if(mSocket!=null&& mSocket.isConnected())
                {
                    try{
                        mSocket.close();
                    }catch (IOException e){
                    }
                    mSocket = null;
                }
                if(mThread!=null)
                {
                    mThread.interrupt();
                    mThread = null;
                }

                exit = true;
            }
        }.start();
    }

    public boolean Logout(boolean bCloseSocket)
    {
        boolean bRet = true;
        isLogout = true;
        // With bCloseSocket false the device lists are emptied. With true they are kept and every
        // device is marked offline below. The device callback fires before that marking.
        if(!bCloseSocket) {
            devices.clear();
            slaveDevices.clear();
        }
        if(mDeviceCb!=null)
            mDeviceCb.onUpdate();
        for(int i=0;i<devices.size();i++)
        {
            devices.get(i).setOnLine(false);
        }
        // Socket close and thread teardown run off the caller's thread because the joins may
        // block.
        new Thread(){
            public void run(){
                if(mSocket!=null&& mSocket.isConnected())
                {
                    try{
                        mSocket.close();
                    }catch (IOException e){
                    }
                    mSocket = null;
                }
                if(mThread!=null)
                {
                    // The socket is closed above before this call: the heartbeat loop only ends
                    // once the socket is closed or nulled or a write fails, so interrupting its
                    // sleep alone would leave the join below waiting.
                    mThread.closeHeartBeat();
                    if(mThread!=null)
                    mThread.interrupt();
                    try{
                        mThread.join();
                    }catch (Exception Er)
                    {}
                    mThread = null;
                }
                exit = true;
            }
        }.start();


        return  bRet;
    }



    public boolean switchDeviceStatus(final String strMac)
    {
        boolean bRet = false;

        // Throttle: the first call only records the time. Any later call within 2000 ms of the
        // last accepted one posts empty message 1540 and returns false. The timestamp moves on
        // before the mac and device checks, so a rejected mac still starts a new 2 s window.
        long cur_time = 0;
        if(last_cmd==0)
        {
            last_cmd = System.currentTimeMillis();
        }
        else {
            cur_time = System.currentTimeMillis();
            if(cur_time - last_cmd<2000)
            {
                if(mHandler!=null)
                {
                    mHandler.sendEmptyMessage(1540);
                }
                return false;
            }
            else {
                last_cmd = cur_time;
            }
        }
        isClockCmd = false;
        isTemperatureCmd = false;
        if(strMac!=null&&strMac.length()>0)
        {
            boolean bfound = false;
            boolean bOn = false;
            // The scan does not stop at the first match. If two entries share a mac, the state of
            // the last one decides the command.
            for(int i=0;i<devices.size();i++)
            {
                if(devices.get(i).getMac().equals(strMac))
                {
                    bfound = true;
                    if(devices.get(i).isOn())
                    {
                        bOn =true;
                    }
                    else {
                        bOn = false;
                    }
                }
            }


            if(!bfound)
            {
                if(mHandler!=null)
                {
                    Message mmm = new Message();
                    mmm.what = 1537;
                    mmm.obj = "没有该设备";
                    mHandler.sendMessage(mmm);
                }

                return bRet;
            }
            else
            {
                // Returns true once the send is scheduled, not when it is delivered. The outcome
                // arrives later on the handler as what 1537.
                bRet = true;
                final boolean bstate = bOn;
                new Thread(){
                    public void run(){
                        try{
                            if(mThread==null || !mThread.isRunning)
                            {
                                sleep(200);
                            }
                        }catch (Exception e){
                        }
                        if(mSocket!=null&&mSocket.isConnected()&& mThread!=null)
                        {
                            String strcmd = strMac + "#1#";
                            byte bb[] = strcmd.getBytes();
                            // The command asks for the opposite of the cached state: a device seen
                            // as on gets #2#0#, one seen as off gets #2#1#.
                            strcmd = bstate?strMac + "#2#0#" : strMac + "#2#1#";
                            byte baa[] = strcmd.getBytes();
                            try{

                                SendBuf buf = new SendBuf();
                                buf.pSendbuf = new byte[baa.length];
                                System.arraycopy(baa, 0, buf.pSendbuf, 0, baa.length);
                                mThread.addSend(buf);
                                if(mHandler!=null&& mThread!=null && mThread.isRunning()){
                                    Message mmm = new Message();
                                    mmm.what = 1537;
                                    mmm.obj = "网络通讯正常";
                                    mHandler.sendMessage(mmm);
                                }
                                else if(mHandler!=null&&(mThread==null||!mThread.isRunning()))
                                {
                                    Message mmm = new Message();
                                    mmm.what = 1537;
                                    mmm.obj = "server没有运行";
                                    mHandler.sendMessage(mmm);
                                }

                            }catch (Exception e)
                            {
                                e.printStackTrace();
                                if(mHandler!=null)
                                {
                                    Message mmm = new Message();
                                    mmm.what = 1537;
                                    mmm.obj = "网络通讯异常";
                                    mHandler.sendMessage(mmm);
                                }
                            }
                        }else{
                            if(mHandler!=null)
                            {
                                Message mmm = new Message();
                                mmm.what = 1537;
                                mmm.obj = "网络状态异常";
                                mHandler.sendMessage(mmm);
                            }
                        }

                    }
                }.start();
                return bRet;
            }
        }
        else if(mHandler!=null){
            Message mmm = new Message();
            mmm.what = 1537;
            mmm.obj = "mac为空";
            mHandler.sendMessage(mmm);
        }



        return  bRet;
    }
    public void setMsgCb(RecentMsgCallBack msgcb)
    {
        mMsgCb = msgcb;
    }

    /**
     * Sends <user>#99#<last_msgid>#. Returns false only for a null or empty user name. Send errors
     * are printed, not reported to the handler.
     */
    public boolean getAllMsg(final String strUserName,final long last_msgid)
    {
        boolean bRet = false;
        if(strUserName!=null&&strUserName.length()>0)
        {
            bRet = true;
            new Thread()
            {
                public void run() {
                    try{
                        if(mThread==null || !mThread.isRunning)
                        {
                            sleep(200);
                        }
                    }catch (Exception e){
                    }
                    if(mSocket!=null&&mSocket.isConnected()&& mThread!=null)
                    {
                        String strcmd = strUserName + "#99#" + last_msgid + "#";

                        byte baa[] = strcmd.getBytes();
                        try{

                            SendBuf buf = new SendBuf();
                            buf.pSendbuf = new byte[baa.length];
                            System.arraycopy(baa, 0, buf.pSendbuf, 0, baa.length);
                            mThread.addSend(buf);
                        }catch (Exception e)
                        {
                            e.printStackTrace();

                        }
                    }

                }
                   }.start();

        }
        return bRet;
    }

    public void sendRUTest()
    {
        new Thread(){
            public void run(){
                try{
                    if(mThread==null || !mThread.isRunning)
                    {
                        sleep(200);
                    }
                }catch (Exception e){
                }
                if(mSocket!=null&&mSocket.isConnected()&& mThread!=null)
                {
                    // Uses the fixed device id in this literal, not a caller-supplied mac. Results
                    // are reported as what 1537, as in switchDeviceStatus.
                    String strcmd = "ECFABC01B16F" + "#1#";

                    byte bb[] = strcmd.getBytes();
                    strcmd = "ECFABC01B16F" + "#2#1#";
                    byte baa[] = strcmd.getBytes();
                    try{

                        SendBuf buf = new SendBuf();
                        buf.pSendbuf = new byte[baa.length];
                        System.arraycopy(baa, 0, buf.pSendbuf, 0, baa.length);
                        mThread.addSend(buf);
                        if(mHandler!=null&& mThread!=null && mThread.isRunning()){
                            Message mmm = new Message();
                            mmm.what = 1537;
                            mmm.obj = "网络通讯正常";
                            mHandler.sendMessage(mmm);
                        }
                        else if(mHandler!=null&&(mThread==null||!mThread.isRunning()))
                        {
                            Message mmm = new Message();
                            mmm.what = 1537;
                            mmm.obj = "server没有运行";
                            mHandler.sendMessage(mmm);
                        }

                    }catch (Exception e)
                    {
                        e.printStackTrace();
                        if(mHandler!=null)
                        {
                            Message mmm = new Message();
                            mmm.what = 1537;
                            mmm.obj = "网络通讯异常";
                            mHandler.sendMessage(mmm);
                        }
                    }
                }else{
                    if(mHandler!=null)
                    {
                        Message mmm = new Message();
                        mmm.what = 1537;
                        mmm.obj = "网络状态异常";
                        mHandler.sendMessage(mmm);
                    }
                }

            }
        }.start();
    }

    /**
     * The callback replaces any earlier one, so only the latest query's listener is kept. The
     * frame is #999# followed by the device mac.
     */
    public boolean queryDevice(final String strDevMac,IAuthorUiCallBack callback)
    {
        boolean bRet = false;
        mUiCb = callback;
        bRet = true;
        new Thread(){
            public void run(){
                try{
                    if(mThread==null || !mThread.isRunning)
                    {
                        sleep(200);
                    }
                }catch (Exception e){
                }
                if(mSocket!=null&&mSocket.isConnected()&& mThread!=null)
                {
                    String strcmd = "#" +"999" +"#" + strDevMac;

                    byte baa[] = strcmd.getBytes();
                    try{

                        SendBuf buf = new SendBuf();
                        buf.pSendbuf = new byte[baa.length];
                        System.arraycopy(baa, 0, buf.pSendbuf, 0, baa.length);
                        mThread.addSend(buf);
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

            }
        }.start();
        return  bRet;
    }

    /**
     * The new name is appended raw. A '#' inside it becomes part of the frame unchanged.
     */
    public boolean changeServerDeviceName(final String strDevMac,final String newName,iModifyNickNameCallback rRouteRecyCb)
    {
        boolean bRet = false;
        mChangeNamecb=rRouteRecyCb;
        bRet = true;
        new Thread(){
            public void run(){
                try{
                    if(mThread==null || !mThread.isRunning)
                    {
                        sleep(200);
                    }
                }catch (Exception e){
                }
                if(mSocket!=null&&mSocket.isConnected()&& mThread!=null)
                {
                    String strcmd = strDevMac +"#14#" + newName;
                    byte baa[] = strcmd.getBytes();
                    try{

                        SendBuf buf = new SendBuf();
                        buf.pSendbuf = new byte[baa.length];
                        System.arraycopy(baa, 0, buf.pSendbuf, 0, baa.length);
                        mThread.addSend(buf);
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

            }
        }.start();
        return  bRet;
    }

    public boolean sendCmd(final String strMac,final String strCmd)
    {
        boolean bRet = false;
        isClockCmd = false;
        isTemperatureCmd = false;
        // Returns true whenever both strings are non-empty. Send errors are only printed.
        if(strMac!=null&&strMac.length()!=0&&strCmd!=null&&strCmd.length()!=0)
        {
            bRet = true;
            new Thread(){
                public void run(){
                    try{
                        if(mThread==null || !mThread.isRunning)
                        {
                            sleep(200);
                        }
                    }catch (Exception e){
                    }
                    if(mSocket!=null&&mSocket.isConnected()&& mThread!=null)
                    {
                        // The mac and strCmd are joined with no separator, so strCmd must carry
                        // its own leading separator.
                        String strcmd = strMac + strCmd;
                        byte baa[] = strcmd.getBytes();
                        try{

                            SendBuf buf = new SendBuf();
                            buf.pSendbuf = new byte[baa.length];
                            System.arraycopy(baa, 0, buf.pSendbuf, 0, baa.length);
                            mThread.addSend(buf);
                            // After 400 ms the same mac#1# frame that Login sends is queued. An
                            // interrupt during this sleep lands in the catch, so only the first
                            // frame goes out.
                            sleep(400);
                            String strcmdd = strMac + "#1#";
                            byte bb[] = strcmdd.getBytes();
                            SendBuf bbuf = new SendBuf();
                            bbuf.pSendbuf = new byte[bb.length];
                            System.arraycopy(bb, 0, bbuf.pSendbuf, 0, bb.length);
                            mThread.addSend(bbuf);
                        }catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                }
            }.start();
        }

        return  bRet;
    }


    /**
     * Returns the live list, not a copy. Changes made by callers change this object's device
     * state.
     */
    public ArrayList<DeviceInfo> getDevices()
    {
        return devices;
    }




   // Splits a received buffer into its separate JSON messages.
   ArrayList<String> parseJsons(String jsons)
   {
       ArrayList<String> subjsons = new ArrayList<String>();
       boolean bNeedCompare = true;
       // Buffers of 22 characters or fewer skip splitting on account objects and go straight to
       // the mac fallback.
       if(jsons.length()<=22)
           bNeedCompare = false;

       if(bNeedCompare)
       {
           int npos = -1;
           int pos = 0;

           // Each piece runs from one {"account": to the next. Text before the first one becomes
           // its own piece. For {"account":1}{"account":2} the result is {"account":1} and
           // {"account":2}.
           do{
               pos = jsons.indexOf("{\"account\":",pos);
               if(pos>=0){
                   if(pos!=0)
                   {
                       if(npos==-1) npos = 0;
                       subjsons.add(jsons.substring(npos,pos));
                   }
                   int oldpos = pos+11;
                   if(oldpos>jsons.length())
                       break;
                   npos = pos;
                   pos = oldpos;
               }
               else{
                   if(npos>=0)
                   {
                       subjsons.add(jsons.substring(npos));
                   }
               }

           }while(pos>=0);
       }
       // No account pieces: the first piece runs from the start of the buffer through the first
       // '}' after {"mac":". A second mac piece is looked for only when more than 13 characters
       // follow that brace. At most two pieces are taken.
       if(subjsons.size()==0)
       {
           if(jsons.contains("{\"mac\":\""))
           {
              int nstart =  jsons.indexOf("{\"mac\":\"");
              int nend = jsons.indexOf("}",nstart+"{\"mac\":\"".length());
               if(nstart>=0&&nend>=0&&nend>nstart)
               {
                   subjsons.add(jsons.substring(0,nend+1));

                   if(nend<jsons.length()-13)
                   {
                       int nnend = jsons.indexOf("{\"mac\":\"",nend);
                       if(nnend>0) {

                           int nn = jsons.indexOf("}", nnend + "{\"mac\":\"".length());
                           subjsons.add(jsons.substring(nnend, nn));

                       }
                   }
               }
           }
       }
       else{
           // Every account piece that contains a mac object is cut back to the text before that
           // object.
           for(int i=0;i<subjsons.size();i++)
           {
               String str = subjsons.get(i);
               if(str != null&&str.length()>0&&str.contains("{\"mac\":\""))
               {
                   int nstart = str.indexOf("{\"mac\":\"");
                   int nend = str.indexOf("}",nstart+8);
                   if(nstart>=0&&nend>=0&&nend>nstart)
                   {
                       subjsons.set(i,str.substring(0,nstart));
                   }
               }
           }
       }

    return subjsons;
   }

    public static boolean isRunning()
    {
       boolean isRunning = false;

       if(mThread!=null&&(!mThread.isRunning)) return true;

       return isRunning;
    }
    public void showGcmMessage(String msg)
    {

    }
    /**
     * All three checks are needed. Socket.isConnected stays true after close, and mSocket is set
     * to null on logout.
     */
    public boolean isConnected(){
        return mSocket!=null&&mSocket.isConnected()&&!mSocket.isClosed();
    }

}
