/*
 * Registers or looks up a user's licence record with an HTTP GET and moves FenreniaDownloader to
 * its next State from the reply. As in httpGetUser, uri[1] is stored in failnowUser, and network
 * failures end in State 200 with failnow 1 to 3. Here the reply has three pipe-separated fields,
 * and the returned id is saved in SharedPreferences under "licenseID". A licenced reply reaches
 * State 10 only for a positive id; otherwise the full-version flag chooses State 203 or 204.
 */
package com.fenrenia.theodyssey;

import android.content.Context;
import android.content.SharedPreferences;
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

class httpSetUser extends AsyncTask<String, String, String> {
	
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
	        if(statusLine.getStatusCode() == HttpStatus.SC_OK){
	            ByteArrayOutputStream out = new ByteArrayOutputStream();
	            response.getEntity().writeTo(out);
	            out.close();
	            responseString = out.toString();
	       	}
	        else{
				FenreniaDownloader.failnow = 1;
				FenreniaDownloader.progressDialog.dismiss();
				FenreniaDownloader.State = 200;
				FenreniaDownloader.myFenreniaDownloader.doinvalidate();

	            //Closes the connection.
	            response.getEntity().getContent().close();
	            // Caught by the IOException handler below, which overwrites failnow 1 with 3 and
	            // repeats the dismiss and State change.
	            throw new IOException(statusLine.getReasonPhrase());
	        }
	    } catch (ClientProtocolException e) {
			FenreniaDownloader.failnow = 2;
			FenreniaDownloader.progressDialog.dismiss();
			FenreniaDownloader.State = 200;
			FenreniaDownloader.myFenreniaDownloader.doinvalidate();
			Log.e("httpConnect" , "ClientProtocolException");
	    } catch (IOException e) {
			FenreniaDownloader.failnow = 3;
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
	    if (result.length() >= 3) //we got return with record id, license and is fullversion
	    {
		    // The fields are id, licence flag and full-version flag. For example, "7|1|0" is
		    // exactly 3 characters, passes the length check, and with licence 1 and id 7 saves 7
		    // and reaches State 10.
		    String[] variables = TextUtils.split(result, "\\|"); // split the string(received) using a delimiter
		    int id = Integer.parseInt(variables[0]); //id or -1
		    int licence = Integer.parseInt(variables[1]);
		    int isfullversion = Integer.parseInt(variables[2]);
		    
		    if ( licence == 1 ) { //1 FOR LICENCE
			    if ( id > 0) //user exists
				{
			    	//save id to shared preferences
					try {
						// Needs SDLActivity.mActivity to be set. Any exception while saving is
						// swallowed, so the State change below still happens.
						SharedPreferences settings = SDLActivity.mActivity.getSharedPreferences("fenrenia_theodyssey", Context.MODE_PRIVATE);
					    SharedPreferences.Editor editor = settings.edit();
					    editor.putInt("licenseID", id);
					    // commit writes synchronously, and its boolean result is ignored.
					    editor.commit();
					} catch (Exception e) {
						//there is a problem, but do nothing
					}

					FenreniaDownloader.progressDialog.dismiss();
					
					//licence is good
					FenreniaDownloader.State = 10;
					FenreniaDownloader.myFenreniaDownloader.doinvalidate();
					
					Log.v("httpSetUser" , "licence is good.");
				}
			    else  //user record does not exist
				{
					// A licenced reply with id 0 or -1 saves nothing and sets failnow 5.
					FenreniaDownloader.failnow = 5;
					FenreniaDownloader.progressDialog.dismiss();
					FenreniaDownloader.State = 200;
					FenreniaDownloader.myFenreniaDownloader.doinvalidate();
				}
		    }
		    else //0 for IAP
		    {
		    	//save id to shared preferences
				try {
					// In this branch the id is saved even when it is 0 or -1, and this happens
					// before recordID is set.
					SharedPreferences settings = SDLActivity.mActivity.getSharedPreferences("fenrenia_theodyssey", Context.MODE_PRIVATE);
				    SharedPreferences.Editor editor = settings.edit();
				    editor.putInt("licenseID", id);
				    editor.commit();
				} catch (Exception e) {
					//there is a problem, but do nothing
				}
		    	
			    // A full-version flag of 1 gives State 203; any other value gives 204. Both paths
			    // keep the id in recordID.
			    if ( isfullversion == 1) {
					//licence says we have already paid
					FenreniaDownloader.recordID = id;
					FenreniaDownloader.progressDialog.dismiss();
					FenreniaDownloader.State = 203;  //APPLICATION ALREADY BOUGHT
				    FenreniaDownloader.myFenreniaDownloader.doinvalidate();
			    }
			    else {
					//licence says we have not paid
					FenreniaDownloader.recordID = id;
					FenreniaDownloader.progressDialog.dismiss();
					FenreniaDownloader.State = 204;  //IAP allowed state
				    FenreniaDownloader.myFenreniaDownloader.doinvalidate();
			    }
		    }
	    }	    
	    else
	    {
	    	//we don't have a user
	    	//push fail as license code
			FenreniaDownloader.failnow = 4;
			// Replies shorter than 3 characters, including an empty body, set failnow 4.
			FenreniaDownloader.progressDialog.dismiss();
			FenreniaDownloader.State = 200;
			FenreniaDownloader.myFenreniaDownloader.doinvalidate();
	    }
	}
}
