/*
 * Fetches a user's licence record with an HTTP GET and drives FenreniaDownloader's state from the
 * reply. doInBackground takes the URL in uri[0] and a numeric user id in uri[1]. On any network or
 * status failure it sets failnow, dismisses progressDialog, sets State 200 and returns null.
 * onPostExecute skips a null result; otherwise it parses a pipe-separated reply and chooses State
 * 10, 203, 204, or 200 with failnow 14 or 15. Every outcome dismisses the dialog and calls
 * doinvalidate so the downloader redraws for the new State.
 */
package com.fenrenia.theodyssey;

import android.os.AsyncTask;
import android.text.TextUtils;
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

class httpGetUser extends AsyncTask<String, String, String> {
	
	@Override
	protected String doInBackground(String... uri) {
	    HttpClient httpclient = new DefaultHttpClient();
	    String responseString = null;
	    HttpResponse response;

	    try {
			response = httpclient.execute(new HttpGet(uri[0]));

			try {
				// The id is parsed only after execute returns, so a request that throws leaves
				// failnowUser unchanged. A non-numeric id is only logged.
				int theID = Integer.parseInt(uri[1]);  //convert string to int
				FenreniaDownloader.failnowUser = theID;
			} catch(NumberFormatException nfe) {
				Log.e("httpGetUser" , "String parse error: " + nfe);
			}

			StatusLine statusLine = response.getStatusLine();
	        // Only a status-200 reply yields a body. It is copied whole into memory and decoded
	        // with the platform default charset.
	        if(statusLine.getStatusCode() == HttpStatus.SC_OK){
	            ByteArrayOutputStream out = new ByteArrayOutputStream();
	            response.getEntity().writeTo(out);
	            out.close();
	            responseString = out.toString();
	       	}
	        else{
				FenreniaDownloader.failnow = 11;
				FenreniaDownloader.progressDialog.dismiss();
				FenreniaDownloader.State = 200;
				FenreniaDownloader.myFenreniaDownloader.doinvalidate();

	            //Closes the connection.
	            response.getEntity().getContent().close();
	            // This exception is caught by the IOException handler below, which overwrites
	            // failnow 11 with 13 and repeats the dismiss and State change.
	            throw new IOException(statusLine.getReasonPhrase());
	        }
	    } catch (ClientProtocolException e) {
			FenreniaDownloader.failnow = 12;
			FenreniaDownloader.progressDialog.dismiss();
			FenreniaDownloader.State = 200;
			FenreniaDownloader.myFenreniaDownloader.doinvalidate();
			Log.e("httpConnect" , "ClientProtocolException");
	    } catch (IOException e) {
			FenreniaDownloader.failnow = 13;
			FenreniaDownloader.progressDialog.dismiss();
			FenreniaDownloader.State = 200;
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
	    if (result.length() >= 13) //here, parse for record number and fullversion (1/0) and returntext
	    {
		    // The regex \\| splits on literal pipes. The fields are, in order: id, full-version
		    // flag, recovered flag, recovery count, text, last active date, user id and licence
		    // flag. For example, "42|0|-1|-1|ok|d|u|1" is 19 characters and gives id 42 with
		    // licence 1, which leads to State 10.
		    String[] variables = TextUtils.split(result, "\\|"); // split the string(received) using a delimiter
		    int theID = Integer.parseInt(variables[0]); // theID or -1
		    int isfullversion = Integer.parseInt(variables[1]);
		    int isRecovered = Integer.parseInt(variables[2]);  //can be -1 also (if not recorded)
		    int timesRecovered = Integer.parseInt(variables[3]);  //can be -1 also (if not recorded)
		    String returntext = variables[4];
		    String lastactivedate = variables[5];
		    String userid = variables[6];
			int licence = Integer.parseInt(variables[7]);
		    
		    // With licence flag 1 the record must have a positive id to reach State 10; an id of 0
		    // or -1 gives failnow 15 and State 200.
		    if ( licence == 1 ) { //1 FOR LICENCE
			    if ( theID > 0) //user exists
				{
					FenreniaDownloader.progressDialog.dismiss();
					
					//licence is good
					FenreniaDownloader.State = 10;
					FenreniaDownloader.myFenreniaDownloader.doinvalidate();
					
					Log.v("httpGetUser" , "licence is good.");
				}
			    else  //user record does not exist
				{
					FenreniaDownloader.failnow = 15;
					FenreniaDownloader.progressDialog.dismiss();
					FenreniaDownloader.State = 200;
					FenreniaDownloader.myFenreniaDownloader.doinvalidate();
				}
		    }
		    else //0 for IAP 
		    {
			    // With any other licence flag, recordID keeps the id, and a full-version flag of 1
			    // gives State 203; anything else gives 204.
			    if ( isfullversion == 1) {
					//licence says we have already paid
					FenreniaDownloader.recordID = theID;
					FenreniaDownloader.progressDialog.dismiss();
					FenreniaDownloader.State = 203;  //APPLICATION ALREADY BOUGHT
				    FenreniaDownloader.myFenreniaDownloader.doinvalidate();
			    }
			    else {
					//licence says we have not paid
					FenreniaDownloader.recordID = theID;
					FenreniaDownloader.progressDialog.dismiss();
					FenreniaDownloader.State = 204;  //IAP allowed state
				    FenreniaDownloader.myFenreniaDownloader.doinvalidate();
			    }
		    }
	    }
	    else
	    {
	    	//here, we could not get the user id (invalid response)
				FenreniaDownloader.failnow = 14;
				// Replies shorter than 13 characters, including an empty body, are treated as
				// invalid and set failnow 14.
				FenreniaDownloader.progressDialog.dismiss();
				FenreniaDownloader.State = 200;
				FenreniaDownloader.myFenreniaDownloader.doinvalidate();
	    }
	}
}
