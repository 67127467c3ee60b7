/*
 * A DownloadManager whose task factories build PreviewZipEntry objects and whose stopAll does
 * nothing. Any failure while building an entry is caught and returned as null, so every caller of
 * createTask or createTaskWithUrls has to check for null.
 */
package app.download.manager;

public class ZipEntryFactory extends DownloadManager{

        @Override
        public ZipIssueEntry createTask(String uid, String version, String url, long packSize) {
            try{
                return  new PreviewZipEntry(this, null, uid,version,url,packSize);
            }
            catch(Throwable th){
                return  null;
            }
        }

        @Override
        public ZipIssueEntry createTaskWithUrls(String uid, String[] urls, String hash, long packSize) {
            try{
                ZipIssueEntry _new = new PreviewZipEntry(this, null, uid,urls,hash,packSize);
                return  _new;
            }
            catch(Throwable th){
                return  null;
            }
        }
        @Override
        public synchronized void stopAll(){
        }

    }
