/*
 * Downloads one remote file to a local path on a background thread, then on the UI thread updates
 * the static fields of FenreniaDownloader that drive a multi-file download. doInBackground returns
 * no value and signals failure only by setting FenreniaDownloader.errorsdownloading to 1, which
 * onPostExecute reads and clears. A run without error advances the counters and may move State to
 * the next category or to completion. Six failures in a row end the whole download.
 */
package com.fenrenia.theodyssey;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

class DownloadFileAsync extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... aurl) {
            int count;
		  long lenghtOfFile;
		  long SDfilesize;
			try
			{		  	
			  URL url = new URL(aurl[0]);	    //aurl[0] is the http:// file address
			  URLConnection conexion = url.openConnection();
			  conexion.connect();
			  // getContentLength gives -1 when no length is sent, so an existing local file never
			  // matches and is fetched again.
			  lenghtOfFile = conexion.getContentLength();
			  //compare to see if local file equals http one
			  File thisfile = new File(aurl[1]); //aurl[1] is the local file address
			  if (thisfile.exists()) {
				SDfilesize = thisfile.length();					

				// A local file of equal size is kept untouched, and the run still counts as a
				// success in onPostExecute.
				if (SDfilesize!=lenghtOfFile)
				{
					try
					{
						thisfile.delete();
						InputStream input = new BufferedInputStream(url.openStream());
						OutputStream output = new FileOutputStream(aurl[1]);

						byte data[] = new byte[1024];
						long total = 0;

						try
						{
							while ((count = input.read(data)) != -1) {
								total += count;
								// Percent so far: 512 of 2048 bytes gives 25. A length of 0 throws
								// ArithmeticException, which the catch below records as an error.
								publishProgress(""+(int)((total*100)/lenghtOfFile));
								output.write(data, 0, count);
							}
						}
						catch (Exception e)
						{
							//failed
							FenreniaDownloader.errorsdownloading=1;
							Log.e("DownloadFileAsync", "(4) Writing file failed: " + e);
						}

						//close the streams
						output.flush();
						output.close();
						input.close();
					}
					catch (Exception e)
					{
						//failed
						FenreniaDownloader.errorsdownloading=1;
						Log.e("DownloadFileAsync", "(1) Re-downloading failed: " + e);
					}
				}									
			  }
			  else //needs download file
			  {
					try
					{
						InputStream input = new BufferedInputStream(url.openStream());
						OutputStream output = new FileOutputStream(aurl[1]);

						byte data[] = new byte[1024];
						long total = 0;

						try
						{
							while ((count = input.read(data)) != -1) {
								total += count;
								publishProgress(""+(int)((total*100)/lenghtOfFile));
								output.write(data, 0, count);
							}
						}
						catch (Exception e)
						{
							//failed
							FenreniaDownloader.errorsdownloading=1;
							Log.e("DownloadFileAsync", "(5) Writing file failed: " + e);
						}

						//close the streams
						output.flush();
						output.close();
						input.close();

					}
					catch (Exception e)
					{
					  //failed
					  FenreniaDownloader.errorsdownloading=1;
					  Log.e("DownloadFileAsync", "(2) Downloading failed: " + e);
					}				  
				  }			  
			}
			catch (Exception e)
			{
				//failed
				FenreniaDownloader.errorsdownloading=1;
				Log.e("DownloadFileAsync", "(3) Downloading failed: " + e);
			}
        return null;
        }
        protected void onProgressUpdate(String... progress) {
        }
        @Override
		protected void onPostExecute(String unused) {
 	// this is executed on the UI thread - after the finish of doInBackground
		if (FenreniaDownloader.errorsdownloading==1)
		{
			FenreniaDownloader.errorsdownloading=0;
			FenreniaDownloader.errorshowmany++;
			if (FenreniaDownloader.errorshowmany>5)
			{
				//signal 207 = too many failed downloads
				FenreniaDownloader.failnow=20;
				FenreniaDownloader.progressDialog.dismiss();
				FenreniaDownloader.State=207;
				FenreniaDownloader.myFenreniaDownloader.doinvalidate();
			}
			else
			{
				//signal draw
				FenreniaDownloader.myFenreniaDownloader.doinvalidate();
			}
		}
		else //check and see if no errors, then update counters
		{
			FenreniaDownloader.errorshowmany=0;
			FenreniaDownloader.howmanydownloaded++;
			float percentage_done;
			// Progress is counted per file, not per byte. With allfilespercentage 12.5 and 3 files
			// done it is 37.5, clamped to 100, and shown as 37.
			percentage_done = FenreniaDownloader.allfilespercentage * FenreniaDownloader.howmanydownloaded;
			if (FenreniaDownloader.howmanydownloaded>=FenreniaDownloader.allthefiles)
			{
				//last call, draw and exit as complete download
				if (percentage_done>100) percentage_done=100;
				FenreniaDownloader.progressDialog.setProgress((int)percentage_done);
				FenreniaDownloader.progressDialog.dismiss();				
				FenreniaDownloader.State=20;
				FenreniaDownloader.myFenreniaDownloader.doinvalidate();
			}
			else
			{
				if (percentage_done>100) percentage_done=100;
				FenreniaDownloader.progressDialog.setProgress((int)percentage_done);

				//continue the rest of downloads tho
				if (FenreniaDownloader.countallfonts>0) 
				{
					//update only if greater...
					FenreniaDownloader.countallfonts--;
					if (FenreniaDownloader.countallfonts<=0)
					{
						FenreniaDownloader.State=12;
					}
				}
				else
				{
					if (FenreniaDownloader.countallimages>0) 
					{
						//update only if greater...
						FenreniaDownloader.countallimages--;
						if (FenreniaDownloader.countallimages<=0)
						{
							FenreniaDownloader.State=13;
						}
					}
					else
					{
						if (FenreniaDownloader.countallmusic>0) 
						{
							//update only if greater...
							FenreniaDownloader.countallmusic--;
							if (FenreniaDownloader.countallmusic<=0)
							{
								FenreniaDownloader.State=14;
							}
						}
						else
						{
							if (FenreniaDownloader.countallsound>0) 
							{
								//update only if greater...
								FenreniaDownloader.countallsound--;
								if (FenreniaDownloader.countallsound<=0)
								{
									FenreniaDownloader.State=15;
								}
							}
						}
					}
				}
				
				FenreniaDownloader.myFenreniaDownloader.doinvalidate();
			}
		}
 	}
  }
