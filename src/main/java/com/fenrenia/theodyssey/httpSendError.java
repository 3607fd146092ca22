/*
 * Sends an error report as a single HTTP GET to uri[0] and reports the outcome through
 * FenreniaDownloader. Any failure sets fail to 1, dismisses progressDialog and sets State 201. A
 * reply whose trimmed text parses to 1 sets State 202 instead. Both paths end in doinvalidate so
 * the downloader redraws for the new State.
 */
package com.fenrenia.theodyssey;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

class httpSendError extends AsyncTask<String, String, String> {
	
    /**
     * This static is shared by all instances, and this class only ever sets it to 1.
     */
    public static int fail = 0;  //set to 1 when sending the error report fails
    
	@Override
	protected String doInBackground(String... uri) {
	    HttpClient httpclient = new DefaultHttpClient();
	    String responseString = null;
	    HttpResponse response;
	    
	    try {
			response = httpclient.execute(new HttpGet(uri[0]));

			StatusLine statusLine = response.getStatusLine();
			if(statusLine.getStatusCode() == HttpStatus.SC_OK){
	            ByteArrayOutputStream out = new ByteArrayOutputStream();
	            response.getEntity().writeTo(out);
	            out.close();
	            responseString = out.toString();
	        }
	        else{
				fail = 1;
				FenreniaDownloader.progressDialog.dismiss();
				FenreniaDownloader.State = 201;
				FenreniaDownloader.myFenreniaDownloader.doinvalidate();

	            //Closes the connection.
	            response.getEntity().getContent().close();
	            // Caught by the IOException handler below, which repeats the same failure steps.
	            throw new IOException(statusLine.getReasonPhrase());
	        }
	    } catch (ClientProtocolException e) {
			fail = 1;
			FenreniaDownloader.progressDialog.dismiss();
			FenreniaDownloader.State = 201;
			FenreniaDownloader.myFenreniaDownloader.doinvalidate();
			Log.e("httpConnect" , "ClientProtocolException");
	    } catch (IOException e) {
			fail = 1;
			FenreniaDownloader.progressDialog.dismiss();
			FenreniaDownloader.State = 201;
			FenreniaDownloader.myFenreniaDownloader.doinvalidate();
			Log.e("httpConnect" , "IOException");
	    }
		return responseString;
	}
	@Override
	protected void onPostExecute(String result) {
	    super.onPostExecute(result);

	    //the request failed and was already handled in doInBackground
	    if (result == null) {
	    	return;
	    }
	    
	    //HERE, CHECK STATUS
		int length = result.length();

		if (length > 0) {
			int isok = 0; //a reply that is no number is a failure
			try {
				// trim removes surrounding whitespace, so "1\n" counts as success, while "2" or
				// "ok" leads to State 201.
				isok = Integer.parseInt(result.trim());
			} catch (NumberFormatException e) {
				//isok stays 0
			}
			if ( isok == 1 ) { //success
				FenreniaDownloader.progressDialog.dismiss();
				FenreniaDownloader.State = 202;
				FenreniaDownloader.myFenreniaDownloader.doinvalidate();
			} else {
				fail = 1;
				FenreniaDownloader.progressDialog.dismiss();
				FenreniaDownloader.State = 201;
				FenreniaDownloader.myFenreniaDownloader.doinvalidate();
			}
		} else {
			// An empty body with status 200 also counts as a failed report.
			fail = 1;
			FenreniaDownloader.progressDialog.dismiss();
			FenreniaDownloader.State = 201;
			FenreniaDownloader.myFenreniaDownloader.doinvalidate();
		}
    	
	}
}
