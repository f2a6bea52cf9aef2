/*
 * Holds an NVR server's address, port, login and SSL flag, plus a server name, channel names and a
 * MAC address. release restores every field to its default, and duplicate copies another instance
 * through the setters, so the port range check and channel array sizing also govern the copy.
 */
package com.ZENDAVEL.NVR.Vcam.Data;

public class NVRInfo {
	
	private String mIPAddr = null; //Server(NVR) IP Address
	private int mPort = VcamPredefine.DEFAULT_NVR_SERVER_PORT_NUMBER; //Server(NVR) Port
	private String mUserName = null; //User帳號
	private String mPassword = null; //密碼
	private boolean mSSLEnabled = false;
	
	private String mServerName = null;
	private int mChannelCount = 0;
	private String[] mChannelNameArray = null;
	private String mMacAddr = null;
	
	public NVRInfo() {
		release();
	}
	
	/**
	 * A null source leaves the object in its released defaults.
	 */
	public NVRInfo(NVRInfo cNVRInfo) {
		release();
		if(cNVRInfo != null) {
			duplicate(cNVRInfo);
		}
	}
	
	public void release() {
		mIPAddr = null;
		mPort = VcamPredefine.DEFAULT_NVR_SERVER_PORT_NUMBER;
		mUserName = null;
		mPassword = null;
		mSSLEnabled = false;
		
		mServerName = null;
		mChannelCount = 0;
		
		if(mChannelNameArray != null) {
			for(int i=0; i<mChannelNameArray.length; ++i) {
				mChannelNameArray[i] = null;
			}
		}
		mChannelNameArray = null;
		mMacAddr = null;
	}
	
	public boolean duplicate(NVRInfo cNVRInfo) {
		if(cNVRInfo == null) return false;
		
		setServerName(cNVRInfo.getServerName());
		setIPAddr(cNVRInfo.getIPAddr());
		setPort(cNVRInfo.getPort());
		setUserName(cNVRInfo.getUserName());
		setPassword(cNVRInfo.getPassword());
		setSSLEnabled(cNVRInfo.isSSLEnabled());
		
		// The count is set first because it reallocates the name array; names copied before it
		// would be lost, and setChannelName ignores indexes at or beyond the count.
		setChannelCount(cNVRInfo.getChannelCount());
		for(int i=0; i<mChannelCount; ++i) {
			setChannelName(i, cNVRInfo.getChannelName(i));
		}
		setMacAddr(cNVRInfo.getMacAddr());
		
		return true;
	}
	
	public void setServerName(String szName) { mServerName = szName; }
	public String getServerName() { return mServerName; }
	public void setIPAddr(String szIPAddr) { mIPAddr = szIPAddr; }
	public String getIPAddr() { return mIPAddr; }
	public boolean setPort(int nPort){
		// Ports outside 1 to 65535, such as 0 or 70000, leave mPort unchanged and return false.
		if(nPort < VcamPredefine.MIN_NVR_SERVER_PORT_NUMBER || nPort > VcamPredefine.MAX_NVR_SERVER_PORT_NUMBER) return false;
		
		mPort = nPort;
		return true;
	}
	public int getPort() {
		return mPort;
	}
	
	public void setUserName(String szName) { mUserName = szName; }
	public String getUserName() { return mUserName; }
	public void setPassword(String szPwd) { mPassword = szPwd; }
	public String getPassword() { return mPassword; }
	public void setSSLEnabled(boolean bEnable) { mSSLEnabled = bEnable; }
	public boolean isSSLEnabled() { return mSSLEnabled; }
	
	public void setChannelCount(int nCount) {
		// A negative count is ignored; any other count discards all existing names, and zero
		// leaves the array null.
		if(nCount < 0) return;
		mChannelCount = nCount;
		mChannelNameArray = (nCount == 0) ? null : new String[nCount];
		for(int i=0; i<nCount; ++i) {
			mChannelNameArray[i] = null;
		}
	}
	public int getChannelCount() { return mChannelCount; }
	public void setChannelName(int nChannelIndex, String szName) {
		// With no array, or an index outside 0 to count-1, the call does nothing, so names can
		// only be stored after setChannelCount.
		if(mChannelNameArray == null || nChannelIndex < 0 || nChannelIndex >= mChannelCount) return;
		mChannelNameArray[nChannelIndex] = szName;
	}
	public String getChannelName(int nChannelIndex) {
		if(mChannelNameArray == null || nChannelIndex < 0 || nChannelIndex >= mChannelCount) return null;
		return mChannelNameArray[nChannelIndex];
	}
	public void setMacAddr(String szAddress) { mMacAddr = szAddress; }
	public String getMacAddr() { return mMacAddr; }
	
}
