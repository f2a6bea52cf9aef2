/*
 * Answers "/recinfo" with an XML list of edge recordings taken from the EdgeRecordingController.
 * processHttpRequest fetches the recording list and passes it to generateRecordingInfoXml; a null
 * anywhere in that chain gives a 500 "Server Error" text reply, and otherwise the reply is 200
 * with text/xml. RecStreamHttpRequestHandler reuses the recordingid, starttime and stoptime names
 * as request parameters, so the values a client reads here are the same ones it sends back to
 * fetch a stream.
 */
package com.ZENDAVEL.NVR.Vcam.HttpRequestHandler;

import android.content.Context;

import com.ZENDAVEL.NVR.Vcam.EdgeRecording.EdgeRecordingController;
import com.ZENDAVEL.NVR.Vcam.EdgeRecording.RecordingFile;
import com.ZENDAVEL.NVR.Vcam.EdgeRecording.RecordingFilesList;
import com.ZENDAVEL.NVR.Vcam.StreamingInfo.RecordingInfo;
import com.ZENDAVEL.common.Function.CommonFunc;
import com.ZENDAVEL.common.Log.MyLog;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;

public class RecInfoHttpRequestHandler extends BaseHttpRequestHandler {
	private static final boolean localLOGD = false;
	
	public static final String PATTERN = "/recinfo";
	
	private static final String LINE_FEED = "\r\n";
	
	/**
	 * These names serve both as XML attributes here and as request parameter names in
	 * RecStreamHttpRequestHandler, so renaming one changes both.
	 */
	public static final String REC_INFO_TIME_MARK_ID_TAG = "recordingid";
	public static final String REC_INFO_START_TIME_TAG = "starttime";
	public static final String REC_INFO_STOP_TIME_TAG = "stoptime";

	private EdgeRecordingController mEdgeRecordingController = null;

	public RecInfoHttpRequestHandler(Context context, String readId, String readPwd, int tagId, OnHttpRequestHandlerListener listener, EdgeRecordingController edgeRecordingController) {
		super(context, readId, readPwd, tagId, listener);

		mEdgeRecordingController = edgeRecordingController;
	}

	@Override
	public void processHttpRequest(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
		MyLog.d(localLOGD, this, "**** handle *****");
		
		String strResponse = null;
		
		// Content-Type is text/plain here and is replaced by text/xml on success, so a response
		// carries one of them.
		response.addHeader("Content-Type", "text/plain");
		response.addHeader("Cache-Control", "no-store, no-cache, must-revalidate, pre-check=0, post-check=0, max-age=0");
		response.addHeader("Cache-Control", "private");
		response.addHeader("Pragma", "no-cache");
		
		// Inside the do/while(false), break jumps to the success path; falling through to the end
		// of the block means a failure.
		do {
			
			RecordingFilesList recordingFilesList = null;
			List<RecordingInfo> recordingList = null;
			if (mEdgeRecordingController != null) {
				recordingFilesList = mEdgeRecordingController.getRecordingFilesList();
				if (recordingFilesList != null) {
					recordingList = recordingFilesList.getRecordingInfo();
					if (recordingList != null) {
						strResponse = generateRecordingInfoXml(recordingList);
						if (strResponse != null) {
							break;
						}
					}
				}
			}
			
			// Reached when the controller, its file list, the recording list or the generated XML
			// is null.
			response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
	        strResponse = "Server Error";
	        StringEntity stringEntity = new StringEntity(strResponse, "UTF-8");
	        response.setEntity(stringEntity);
	        
	        return;

		}while(false);

		response.setStatusCode(HttpStatus.SC_OK);

		response.setHeader("Content-Type", "text/xml");

        StringEntity stringEntity = new StringEntity(strResponse, "UTF-8");
        response.setEntity(stringEntity);
	}

	/**
	 * Builds the document by string concatenation and returns null only for a null list. An empty
	 * list gives a recordings element with totalnumberofrecordings="0" and no children.
	 */
	public String generateRecordingInfoXml(List<RecordingInfo> recordingList) {
		MyLog.d(localLOGD, this, "generateRecordingInfoXml");
		
		String strResult = null;
		
		if (recordingList == null) {
			return strResult;
		}
		
		strResult = "";
		strResult += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
				LINE_FEED;
		strResult += "<root xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" +
				LINE_FEED;
		
		// The count is the list size, including null entries that the loop skips, so it can be
		// larger than the number of recording elements written.
		int numberOfRecordings = recordingList.size();
		strResult += "<recordings totalnumberofrecordings=\"" + String.valueOf(numberOfRecordings) + "\">" +
				LINE_FEED;
		
		for (int i = 0; i < numberOfRecordings; i++) {
			RecordingInfo recordingInfo = recordingList.get(i);
			if (recordingInfo == null) {
				continue;
			}
			
			// starttime and stoptime get a literal Z appended; RecStreamHttpRequestHandler strips
			// that Z before parsing them back.
			strResult += "<recording recordingid=\"" + CommonFunc.utcToString(recordingInfo.mTimeMark) + "\" " +	// recordingid is yyyyMMddHHmmssSSS
					"starttime=\"" + CommonFunc.utcToString("yyyy-MM-dd'T'HH:mm:ss.SSS", recordingInfo.mStartTimestamp, false, false) + "Z\" " +
					"stoptime=\"" + CommonFunc.utcToString("yyyy-MM-dd'T'HH:mm:ss.SSS", recordingInfo.mEndTimestamp, false, false) + "Z\">" +
					LINE_FEED;
			
			// The video and audio elements are each optional and are written only when that file
			// info exists.
			if (recordingInfo.mVideoFileInfo != null) {
				String strMimetype;
				// Streaming type 1 is H.264
				if (recordingInfo.mVideoFileInfo.mStreamingType == RecordingFile.STREAMING_TYPE_H264) {
					strMimetype = "video/avc";
				} else {
					// Any streaming type other than H.264 is reported as JPEG.
					strMimetype = "image/jpeg";
				}

				strResult += "<video mimetype=\"" + strMimetype  + "\" " +
						"width=\"" + String.valueOf(recordingInfo.mVideoFileInfo.mWidth) + "\" " +
						"height=\"" + String.valueOf(recordingInfo.mVideoFileInfo.mHeight) + "\" " +
						"rotation=\"" + String.valueOf(recordingInfo.mVideoFileInfo.mRotation) + "\" " +
						"resolution=\"" + String.valueOf(recordingInfo.mVideoFileInfo.mWidth) + "x" + String.valueOf(recordingInfo.mVideoFileInfo.mHeight) + "\" " +
						"/>" + LINE_FEED;
			}
			
			if (recordingInfo.mAudioFileInfo != null) {
				String strMimetype;
				// Streaming type 257 is AAC-LC
				if (recordingInfo.mAudioFileInfo.mStreamingType == RecordingFile.STREAMING_TYPE_AAC_LC) {
					strMimetype = "audio/mp4a-latm";
				} else {
					// Any audio streaming type other than AAC-LC is reported as WAV.
					strMimetype = "audio/x-wav";
				}

				strResult += "<audio mimetype=\"" + strMimetype  + "\" " +
						"samplerate=\"" + String.valueOf(recordingInfo.mAudioFileInfo.mSampleRate) + "\" " +
						"bitpersample=\"" + String.valueOf(recordingInfo.mAudioFileInfo.mBitPerSample) + "\" " +
						"channelcount=\"" + String.valueOf(recordingInfo.mAudioFileInfo.mChannelCount) + "\" " +
						"/>" + LINE_FEED;
			}
			
			strResult += "</recording>" +
					LINE_FEED;
		}
		
		strResult += "</recordings>" +
				LINE_FEED;
		
		// The document ends with a blank line, written as two CRLFs.
		strResult += "</root>" +
				LINE_FEED + LINE_FEED;

		return strResult;
	}
}
