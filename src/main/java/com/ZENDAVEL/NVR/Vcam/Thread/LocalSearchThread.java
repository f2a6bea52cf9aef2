/*
 * Finds devices on the local network by sending a UDP discovery request and parsing the tagged
 * replies. run goes through the NVR and NAS discovery ports in turn; for each it binds a
 * broadcast-enabled socket to that port, sends one FinderCmdHeader request with sendPacket, and
 * reads replies in searchDevice until the receive times out. Each reply is checked and split into
 * tag fields with getTagData, and the fields fill an NVRInfo. Each device found, and then the end
 * of the search, is posted to the Handler as a LOCAL_SEARCH_THREAD_NOTIFY message. An abort closes
 * the shared socket, which ends the blocking receive and stops the search.
 */
package com.ZENDAVEL.NVR.Vcam.Thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ZENDAVEL.NVR.Vcam.Data.NVRInfo;
import com.ZENDAVEL.NVR.Vcam.Data.VcamPredefine;
import com.ZENDAVEL.common.Log.MyLog;
import com.ZENDAVEL.common.Thread.BaseThread;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Locale;

public class LocalSearchThread extends BaseThread {
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////// static variable //////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private static final boolean localLOGD = false;
	
	/**
	 * Receive timeout per port; five seconds with no reply ends the search on that port and run
	 * moves on.
	 */
	private static final int TIMEOUT_MS = 5000;
	
	/**
	 * Only the NVR and NAS ports are tried by run; the others are declared as constants here.
	 */
	public static final int DEVICE_NVR_BCCLIENT_PORT = 9500;
	public static final int DEVICE_NAS_BCCLIENT_PORT = 8097;
	public static final int DEVICE_CMS_BCCLIENT_PORT = 8097;
	public static final int DEVICE_VG100_BCCLIENT_PORT = 8098;
	public static final int DEVICE_VG300_BCCLIENT_PORT = 8300;
	public static final int DEVICE_MAIL_BCCLIENT_PORT = 8096;
	
	/**
	 * Used as Message.what for every notification, with the event kind carried in arg1.
	 */
	public static final int LOCAL_SEARCH_THREAD_NOTIFY = 32767;
	
	/**
	 * Event kinds placed in arg1: a search finished, or a server found with its NVRInfo in obj.
	 */
	public final static int LST_THREAD_FINISHED = 0;
	public final static int LST_FOUND_SERVER = 1;

	/**
	 * Tag IDs as they appear in the reply's tag list; getTagData matches them against the first
	 * byte of each tag.
	 */
	public final static int TAG_NULL = 0;
	public final static int TAG_SERVER_NAME = 1;
	public final static int TAG_VERSION = 2;
	public final static int TAG_DATE = 3;
	public final static int TAG_TIME = 4;
	public final static int TAG_ETH00_IP_ADDRESS = 5;
	public final static int TAG_ETH00_GATEWAY = 6;
	public final static int TAG_ETH00_SUBNET_MASK = 7;
	public final static int TAG_ETH00_DHCP = 8;
	public final static int TAG_WORKGROUP = 9;
	public final static int TAG_PASSWORD = 10;
	public final static int TAG_ADMIN_NAME = 11;
	public final static int TAG_ETH00_MAC_ADDRESS = 12;
	public final static int TAG_DISK_NUMBER = 13;
	public final static int TAG_NEW_PROTOCOL = 17;
	public final static int TAG_REBOOT = 16;
	public final static int TAG_PPPOE_USER = 18;
	public final static int TAG_PPPOE_PASSWORD = 19;
	public final static int TAG_PPTP_IP = 20;
	public final static int TAG_PPTP_USER = 21;
	public final static int TAG_PPTP_PASSWORD = 22;
	public final static int TAG_ETH01_IP_ADDRESS = 23;
	public final static int TAG_ETH01_GATEWAY = 24;
	public final static int TAG_ETH01_SUBNET_MASK = 25;
	public final static int TAG_ETH01_DHCP = 26;
	public final static int TAG_ETH01_MAC_ADDRESS = 27;
	public final static int TAG_ETH01_DHCP_SERVER = 28;
	public final static int TAG_ETH01_DHCP_START = 29;
	public final static int TAG_ETH01_DHCP_END = 30;
	public final static int TAG_DVR_MODEL_NAME = 31;
	public final static int TAG_IS_CONFIGURED = 32;
	public final static int TAG_TIME_ZONE = 33;
	public final static int TAG_INIT_DISK_TYPE = 34;
	public final static int TAG_CODE_PAGE = 35;
	public final static int TAG_DISK_VOLUME_STATUS = 37;
	public final static int TAG_HDD1_MODEL_NAME = 38;
	public final static int TAG_HDD1_CAPACITY_INFO = 39;
	public final static int TAG_MODEL_NAME = 40;
	public final static int TAG_NAS_INTERNAL_MODEL_NAME = 41;
	public final static int TAG_USE_NTP_SERVER = 42;
	public final static int TAG_DNS1 = 43;
	public final static int TAG_DNS2 = 44;
	public final static int TAG_BUILD_NUMBER = 45;
	public final static int TAG_HDD2_MODEL_NAME = 46;
	public final static int TAG_HDD2_CAPACITY_INFO = 47;
	public final static int TAG_NTP_SERVER = 49;
	public final static int TAG_SHUTDOWN = 50;
	public final static int TAG_OLD_ADMIN_NAME = 51;
	public final static int TAG_OLD_PASSWORD = 52;
	public final static int TAG_PORT_NUMBER = 53;
	public final static int TAG_USER_NAME = 54;
	public final static int TAG_USER_PASSWORD = 55;
	public final static int TAG_IS_ADMINISTRATOR = 56;
	public final static int TAG_SHARE_NAME = 57;
	public final static int TAG_HDD3_MODEL_NAME = 58;
	public final static int TAG_HDD3_CAPACITY_INFO = 59;
	public final static int TAG_HDD4_MODEL_NAME = 60;
	public final static int TAG_HDD4_CAPACITY_INFO = 61;
	public final static int TAG_HDD5_MODEL_NAME = 62;
	public final static int TAG_HDD5_CAPACITY_INFO = 63;
	public final static int TAG_HDD6_MODEL_NAME = 64;
	public final static int TAG_HDD6_CAPACITY_INFO = 65;
	public final static int TAG_HDD7_MODEL_NAME = 66;
	public final static int TAG_HDD7_CAPACITY_INFO = 67;
	public final static int TAG_HDD8_MODEL_NAME = 68;
	public final static int TAG_HDD8_CAPACITY_INFO = 69;
	public final static int TAG_NETWORK_INTERFACE_NUMBER = 70;
	public final static int TAG_NETWORK_CONFIG_MODE = 71;
	public final static int TAG_FTPPORT_NUMBER = 72;
	public final static int TAG_NAS_DISPLAY_MODEL_NAME = 73;
	public final static int TAG_NETWORK_BONDING_TYPE = 74;
	public final static int TAG_NETWORK_DEFAULT_GATEWAY = 75;
	public final static int TAG_SERIAL_NUMBER = 76;
	public final static int TAG_WLAN_INTERFACE_NUMBER = 77;
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////// Interface, Class, Exception /////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private class FinderCmdHeader implements Serializable  {
		private static final long serialVersionUID = 1L;

		/**
		 * On the wire: 8 preamble bytes, then four 16-bit fields, 16 bytes in all.
		 */
		public byte[] preamble = null;
        public short seqNum = 0;
        public short cmd = 0;
        public short result = 0;
        public short pad = 0;
        
        //========================================================================
        public FinderCmdHeader() {
            preamble = new byte[ 8 ];
        }
        
        //========================================================
        public byte[] ObjectToByte() {
 
    		ByteArrayOutputStream byteStream = null;
    		DataOutputStream dataStream = null;
    		byte[] baData = null;
    		
    		try {
    			byteStream = new ByteArrayOutputStream();
    			dataStream = new DataOutputStream(byteStream);
    			 
                dataStream.write( this.preamble );
                // DataOutputStream writes big-endian, so reversing first puts each short
                // little-endian on the wire; cmd = 1 goes out as bytes 01 00.
                dataStream.writeShort(Short.reverseBytes(this.seqNum));
                dataStream.writeShort(Short.reverseBytes(this.cmd));
                dataStream.writeShort(Short.reverseBytes(this.result));
                dataStream.writeShort(Short.reverseBytes(this.pad));

                
                dataStream.flush();
    			// The stream is closed before toByteArray, which is allowed because closing a
    			// ByteArrayOutputStream keeps its buffer readable; if writing throws, baData stays
    			// null.
    			dataStream.close();
    			byteStream.close();
    			baData = byteStream.toByteArray();

	       	} catch(Exception e) {
                System.err.println("translation: " + e.getMessage());
                e.printStackTrace();
	       	}
    		return (baData);
        }
        
        //========================================================
        public int getLength() {
        	// 8 preamble bytes plus four 2-byte fields; sendPacket uses this as the packet length.
        	return 8+4+4;
        }
    }
	
	/**
	 * One tag in a reply: an ID byte, a length byte and up to 128 data bytes, always copied from
	 * the bytes after the length whatever the length byte says.
	 */
	private class DataTag {
		public byte tagId;
		public byte len;
		public byte[] tagData = new byte[128];
		
		public DataTag(byte[] data){
			dataTagParse(data);
		}
		
		private boolean dataTagParse(byte[] data){
			tagId = data[0];
			len = data[1];
			// Needs at least 130 bytes in data, which the buffer getTagData passes in (as long as
			// the reply buffer) always gives.
			System.arraycopy(data, 2, tagData,0, tagData.length); 
			return true;
		}
		
		public int getTag() {
			// Masking turns the signed byte into 0..255, so an ID or length stored as 0xC8 reads
			// as 200 instead of -56.
			return (tagId & 0xFF);
		}
		
		public int getLen() {
			return (len & 0xFF);
		}
		
		public byte[] getTagData(){
			return tagData;
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////// local variable /////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private Handler mHandler = null;
	/**
	 * Shared between run and enableUserAbortAfter; run replaces it for each port and closes it
	 * when done.
	 */
	private DatagramSocket mDatagramSocket = null;
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////// local constructor ////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public LocalSearchThread( Context a_Context, Handler a_Handler ) {
		MyLog.d( localLOGD, this, "LocalSearchThread" );
		mHandler = a_Handler;
	}	
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////// override method //////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void enableUserAbortBefore() {
		MyLog.d( localLOGD, this, "enableUserAbortBefore" );
	}
	
	@Override
	public void enableUserAbortAfter() {
		MyLog.d( localLOGD, this, "enableUserAbortAfter" );		
		// Closing the socket from the aborting thread makes a blocked receive throw, which ends
		// searchDevice at once.
		if ( mDatagramSocket != null ) {
			mDatagramSocket.close();
		}
	}

	@Override
	public void waitToFinishBefore() {
		MyLog.d( localLOGD, this, "waitToFinishBefore" );
	}
	
	@Override
	public void waitToFinishAfter() {
		MyLog.d( localLOGD, this, "waitToFinishAfter" );
	}
	
	@Override
	public void run() {
		MyLog.d( localLOGD, this, "run" );
		// Each port gets its own request and receive phase, so a full search with no replies takes
		// about two timeouts.
		int[] DiscoveryPort = {DEVICE_NVR_BCCLIENT_PORT, DEVICE_NAS_BCCLIENT_PORT};
		
		for (int i = 0; (i < DiscoveryPort.length) && ( ! isUserAborted() ); i++) {
			MyLog.d( localLOGD, this, "DiscoveryPort: "+ DiscoveryPort[i]);	
			try {
				// The old socket must be closed before binding a new one; the socket is bound to
				// the same local port the request is sent to, and if binding fails that port is
				// skipped.
				closeDatagramSocket();
				mDatagramSocket = new DatagramSocket(DiscoveryPort[i]);
				mDatagramSocket.setBroadcast(true);
			} catch (SocketException e) {
				e.printStackTrace();
				continue;
			}
			
			// The request must go out before searchDevice starts the blocking receive, and
			// sendPacket also sets the timeout that ends that receive.
			sendPacket(DiscoveryPort[i]);
			searchDevice();
		}
		
		closeDatagramSocket();
		// Not delivered if the search was aborted, because sendNotifyMessage drops messages once
		// abort is set.
		sendNotifyMessage(LST_THREAD_FINISHED);
		
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////// internal method ///////////////////////////////////////////////////
	/////////////////////////////////////////// inner method     //////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void closeDatagramSocket() {
		MyLog.d( localLOGD, this, "closeDatagramSocket");
		if ( mDatagramSocket != null ) {
			mDatagramSocket.close();
			mDatagramSocket = null;
		}
	}

	private void sendPacket (int udpPort) {
		MyLog.d( localLOGD, this, "sendPacket: udpPort=" + udpPort);		
		
		try {
			FinderCmdHeader finderCmdHeader = new FinderCmdHeader();
			
			finderCmdHeader.preamble[6] = 67; //ASCII C
			finderCmdHeader.preamble[7] = 108; //ASCII l
			
			//Init the command
			finderCmdHeader.cmd = 1;

			//Bcast the data
			DatagramPacket DatagramPacketlocal = new DatagramPacket(finderCmdHeader.ObjectToByte(), finderCmdHeader.getLength(), InetAddress.getByName(VcamPredefine.LAN_SEARCH_ADDRESS), udpPort);
			
			// Set on every send because each port gets a new socket, and a new socket has no
			// timeout until this call sets it.
			mDatagramSocket.setSoTimeout(TIMEOUT_MS);
			
			mDatagramSocket.send(DatagramPacketlocal);
		} catch (Exception e) {
			// A send failure only logs; searchDevice still runs and waits out the timeout on this
			// port.
			System.err.println("Sending failed: " + e.getMessage());
		}
	}	

	private int getTagData(byte[] originData, int len, int TagID, byte[] data, int readDataLen) {
		MyLog.d( localLOGD, this, "getTagData");
    	// Tags start after the 16-byte reply header, the same size as the request header.
    	int i = 16;
    	int tag = 0;
    	int responseLen = 0;
    	DataTag dataTag = null;
    	byte [] tmpDataSrc = new byte[len];

    	// Steps over each tag by its 2-byte head plus its length: a tag at offset 16 with length 5
    	// places the next tag at 23.
    	for(;i < len; i += (2 + responseLen)){
    		// Shifts the bytes starting at offset i to the front of the work buffer so DataTag
    		// reads the current tag from index 0.
    		System.arraycopy(originData, i, tmpDataSrc,0,tmpDataSrc.length - i);
    		dataTag = new DataTag(tmpDataSrc);
    		tag = dataTag.getTag();
    		if( tag == TagID )
    		{
    			// The result is limited by the caller's limit, the bytes left in the reply after
    			// the tag head, the 128-byte tag buffer and the output array.
    			responseLen = dataTag.getLen();
    			if( responseLen > readDataLen)
    				responseLen = readDataLen;
    			responseLen = Math.min(responseLen, Math.max(0, len - i - 2));
    			responseLen = Math.min(responseLen, dataTag.getTagData().length);
    			responseLen = Math.min(responseLen, data.length);
    			System.arraycopy(dataTag.getTagData(), 0, data,0,responseLen);
    			return responseLen;
    		}
    		responseLen = dataTag.getLen();
    	}
    	// Zero means the tag was not found, but a tag present with length 0 also returns zero, and
    	// callers treat both the same.
    	return 0;
	}

	public void searchDevice () {
		MyLog.d( localLOGD, this, "searchDevice");
		
		byte[] rcvData = new byte[1024];
		DatagramPacket rcvDatagramPacket = new DatagramPacket(rcvData, rcvData.length);	
		byte[] tmpData = new byte[1024];
		String serverName = "";
		int responseLen = 0;
		int portNumber = 80;
		
        try{
			while( ! isUserAborted() ) {
				// Zeroing before each receive makes bytes past a short reply read as tag 0 with
				// length 0, so the tag walk moves through them 2 bytes at a time without matching.
				Arrays.fill(rcvData, (byte) 0);
				// Blocks until a reply, the timeout or a socket close; the last two throw and end
				// this method.
				mDatagramSocket.receive(rcvDatagramPacket);

				if( rcvData[6] != 83 || rcvData[7] != 101) { // Check the header is "Se"
					continue;
				}
				
				NVRInfo nvrInfo = new NVRInfo();
    					    	
		    	//Get Server name
		    	Arrays.fill(tmpData, (byte) 0);
		    	responseLen = this.getTagData(rcvData, rcvData.length, TAG_SERVER_NAME, tmpData, tmpData.length);
		    	// A reply without a non-blank server name is dropped before anything else is
		    	// parsed.
		    	if( responseLen == 0 ) // has no server name, it is incorrect NVR data
		    		continue;
		    	
		    	serverName = new String(tmpData, 0, responseLen).trim();
		    	
		    	if( serverName == null || serverName.length() <=0 )
		    		continue;
		    	MyLog.d( localLOGD, this, "searchDevice: ServerName = " + serverName);
		    	nvrInfo.setServerName(serverName);

		    	//Get IP address
		    	Arrays.fill(tmpData, (byte) 0);
		    	responseLen = this.getTagData(rcvData, rcvData.length, TAG_ETH00_IP_ADDRESS, tmpData, tmpData.length);
		    	// An IPv4 address must be exactly four bytes; other lengths drop the reply.
		    	if( responseLen != 4 )
		    		continue;
		    	
		    	String IPAddr = "";
		    	for(int i = 0; i < responseLen; i++){
		    		byte tmpByte = tmpData[i];
		    		IPAddr += String.format(Locale.US, "%d",((tmpByte < 0)? tmpByte+256 : tmpByte));
		    		if( i < responseLen - 1 ){ // don't add last item
		    			IPAddr += ".";
		    		}
		    	}
		    	// An all-zero address marks a device with no usable address and is not reported.
		    	if("0.0.0.0".equals(IPAddr))
		    		continue;
		    	MyLog.d( localLOGD, this, "searchDevice: IP Addr = " + IPAddr);
		    	nvrInfo.setIPAddr(IPAddr);
		    	
		    	//Get MAC Address
		    	Arrays.fill(tmpData, (byte) 0);
		    	responseLen = this.getTagData(rcvData, rcvData.length, TAG_ETH00_MAC_ADDRESS, tmpData, tmpData.length);
		    	// A MAC must be exactly six bytes or the reply is dropped.
		    	if( responseLen != 6 )
		    		continue;
		    	
		    	String MacAddr = "";
		    	for(int i = 0; i < responseLen; i++){
		    		// Formats each byte as two unsigned hex digits joined by " - ", giving a
		    		// string such as "0A - 1B - 2C - 3D - 4E - 5F".
		    		MacAddr += String.format(Locale.US, "%02X",tmpData[i]);
		    		if( i < responseLen - 1 ){ // don't add last item
		    			MacAddr += " - ";
		    		}
		    	}
		    	MyLog.d( localLOGD, this, "searchDevice: MAC Addr = " + MacAddr);
		    	nvrInfo.setMacAddr(MacAddr);

		    	//Get TAG_PORT_NUMBER
		    	Arrays.fill(tmpData, (byte) 0);
		    	responseLen = this.getTagData(rcvData, rcvData.length, TAG_PORT_NUMBER, tmpData, tmpData.length);		    	 
		    	MyLog.d( localLOGD, this, "searchDevice: PortNumber Length = " + responseLen);		    	 
		    	 // A missing port or one whose length is not four bytes falls back to port 80; a
		    	 // bad port does not drop the reply.
		    	 if( responseLen != 4 ) {
		    		 portNumber = 80;
		    		 nvrInfo.setPort(portNumber);
		    	 }
		    	 else
		    	 {
		    		 String strBinLen = "";
		    		 //Little-endian: each later byte goes in front
		    		 for(int i = 0; i < responseLen; i++){
		    			// Bytes are read least significant first: 50 00 00 00 builds
		    			// "00000000000000000000000001010000", which parses to 80.
		    			String tmpBinaryStr = Integer.toBinaryString(tmpData[i]);
		    			//One byte must be 8 bits, pad with leading zeros
		    			while(tmpBinaryStr.length() < 8 ){
		    				tmpBinaryStr = "0" + tmpBinaryStr;
		    			}
		    			//Negative bytes give 32 bits, keep only the low 8
		    			if(tmpBinaryStr.length() > 8 ){
		    				tmpBinaryStr = tmpBinaryStr.substring(tmpBinaryStr.length()-8);
		    			}
		    			strBinLen = tmpBinaryStr + strBinLen;
		    		 }
		    		 portNumber = Integer.valueOf(strBinLen, 2);
		    		 MyLog.d( localLOGD, this, "searchDevice: Port = " + portNumber);
		    		 nvrInfo.setPort(portNumber);
		    	 }
		    	
		    	//Get Login Name
		    	String userName = "admin";
		    	Arrays.fill(tmpData, (byte) 0);
		    	responseLen = this.getTagData(rcvData, rcvData.length, TAG_ADMIN_NAME, tmpData, tmpData.length);		    	 
		    	// Without an admin name tag, the login name defaults to "admin".
		    	if( responseLen <= 0 ) {
		    		 nvrInfo.setUserName(userName);
		    	} else {
			    	 userName = new String(tmpData, 0, responseLen).trim();
			    	 MyLog.d( localLOGD, this, "searchDevice: Login Name = " + userName);
			    	 nvrInfo.setUserName(userName);		    		
		    	}
    					    	
				// Server name and IP were both set above, so any reply that gets this far is
				// reported.
				if( nvrInfo.getServerName() != null && nvrInfo.getIPAddr() != null ) {
					sendNotifyMessage(LST_FOUND_SERVER, nvrInfo);
				}
			} 
	    } catch (SocketTimeoutException e) {
	    	// A timeout is the normal end of a port's search; run then tries the next port.
	    	MyLog.d( localLOGD, this, "Receive: timed out");
	    } catch (IOException e) {
	    	MyLog.d( localLOGD, this, "Receive: IOException");
	    }
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////// process method ///////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private boolean sendNotifyMessage ( int a_nNotifyId ) {
		return ( sendNotifyMessage ( a_nNotifyId, null, 0 ) );
	}
	
	private boolean sendNotifyMessage ( int a_nNotifyId, long a_lDelayDurationInMillis ) {
		return ( sendNotifyMessage ( a_nNotifyId, null, a_lDelayDurationInMillis ) );
	}

	private boolean sendNotifyMessage ( int a_nNotifyId, Object a_Data ) {
		return ( sendNotifyMessage ( a_nNotifyId, a_Data, 0 ) );
	}

	private boolean sendNotifyMessage ( int a_nNotifyId, Object a_Data, long a_lDelayDurationInMillis ) {
		MyLog.d( localLOGD, this, "sendNotifyMessage: notifyId=" + a_nNotifyId);
		
		// Nothing is posted after an abort or without a Handler, and false tells the caller that
		// the message was dropped.
		if ( ( ! isUserAborted() ) && ( mHandler != null ) ) {
			Message message = Message.obtain();		
			message.what = LOCAL_SEARCH_THREAD_NOTIFY;
			message.arg1 = a_nNotifyId;
			message.obj = a_Data;
			// A delay of zero posts at once; any other value is passed to sendMessageDelayed.
			if ( a_lDelayDurationInMillis == 0 ) {
				mHandler.sendMessage(message);
			} else {
				mHandler.sendMessageDelayed(message, a_lDelayDurationInMillis);
			}
			
			return true;
		}
		
		return false;
	}
}
