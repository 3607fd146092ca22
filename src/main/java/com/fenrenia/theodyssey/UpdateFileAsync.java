/*
 * Finishes one update download on the UI thread. On an error it hands the same file back to the
 * base class's error path; on success it clears the failure count and counts the update off.
 */
package com.fenrenia.theodyssey;

class UpdateFileAsync extends DownloadFileAsync {
	@Override
	protected void onPostExecute(String unused) {
	// this is executed on the UI thread - after the finish of doInBackground
		if (FenreniaDownloader.errorsdownloading==1)
		{
			//state 301 fetches the same file again; failures are counted as for the other downloads
			FenreniaDownloader.State=301;
			super.onPostExecute(unused);
		}
		else
		{
			FenreniaDownloader.errorshowmany=0;
			FenreniaDownloader.howmanytoUpdate--;
			// Zero or fewer left ends the updates with state 303, also when the count started at
			// zero.
			if (FenreniaDownloader.howmanytoUpdate<=0)
			{
				//last update done
				FenreniaDownloader.progressDialog.dismiss();
				FenreniaDownloader.State=303;
			}
			else
			{
				//the next update
				FenreniaDownloader.State=301;
			}
			FenreniaDownloader.myFenreniaDownloader.doinvalidate();
		}
	}
}
