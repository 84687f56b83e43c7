/*
 * Caches illustration images on disk for each user, under a per-user folder keyed by a hash of the
 * URL. model returns the cached File for the current session's user, or the URL when there is
 * none. download streams an https image into a temporary .part file beside the target. It renames
 * that file into place only if the coroutine is still active and the signed-in user is unchanged,
 * and the .part file is deleted afterwards. removeWork reads JSON arrays of URLs stored in
 * "images:<work>" rows and deletes files that no other work's row still lists.
 */
package ru.fenrira.data

import android.content.Context
import android.os.StatFs
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import ru.fenrira.ReaderApp
import ru.fenrira.domain.TextProcessing

object OfflineImages {
    private val client = OkHttpClient()
    private fun file(context: Context, user: Int, url: String) =
        File(context.filesDir, "images/$user/${TextProcessing.hash(url)}")
    /**
     * Any missing step (no ReaderApp, no session, no file) yields the plain URL, so callers always
     * get something loadable.
     */
    fun model(context: Context, url: String) =
        (context.applicationContext as? ReaderApp)?.vault?.read()?.userId
            ?.let{file(context, it, url)}?.takeIf{it.isFile}?:url
    suspend fun download(context: Context, user: Int, url: String) = withContext(Dispatchers.IO) {
        if(!url.startsWith("https://"))return@withContext
        val destination=file(context,user,url)
        if(destination.isFile)return@withContext
        destination.parentFile!!.mkdirs()
        // The temp file sits in the destination folder so the final renameTo stays within one
        // directory.
        val partial=File.createTempFile("image-",".part",destination.parentFile)
        try{client.newCall(Request.Builder().url(url).build()).execute().use{response->
                if(!response.isSuccessful)throw IOException("Не удалось скачать иллюстрацию")
                val body=response.body?:throw IOException("Пустая иллюстрация")
                body.byteStream().use{input->partial.outputStream().use{output->
                        val buffer=ByteArray(DEFAULT_BUFFER_SIZE);var total=0L
                        while(true){
                            // Checking per chunk lets cancellation stop a long transfer between
                            // reads.
                            coroutineContext.ensureActive();val read=input.read(buffer);if(read<0)break
                            total+=read
                            // Stop on files over ~30 MB or when less than ~4 MB of storage is left
                            if(total>30_000_000||context.filesDir.path.let{StatFs(it).availableBytes}<4_000_000)
                                throw IOException("Недостаточно места для иллюстрации либо файл слишком велик")
                            output.write(buffer,0,read)}}}}
            coroutineContext.ensureActive()
            val session=(context.applicationContext as ReaderApp).vault.read()
            // Discards the download if the session's user changed meanwhile, such as after signing
            // out.
            if(session?.userId!=user)throw IOException("Аккаунт изменился")
            // If a concurrent download already produced the file, this one is simply dropped by
            // finally.
            if(!destination.isFile&&!partial.renameTo(destination))throw IOException("Не удалось сохранить иллюстрацию")
        }finally{partial.delete()}}
    suspend fun clear(context: Context,user:Int)=withContext(Dispatchers.IO){File(context.filesDir,"images/$user").deleteRecursively()}
    suspend fun removeWork(context: Context,user: Int,work: Int,dao:ReaderDao): Unit=withContext(Dispatchers.IO){
        val current=dao.get(user,"images:$work")?:return@withContext
        // Images still referenced by other works are kept
        val keep=dao.matching(user,"images:%").filter{it.key!="images:$work"}
            .flatMap{row->val array=JSONArray(row.value);(0 until array.length()).map{index->array.getString(index)}}.toSet()
        // Example: work 5 lists a and b, another work lists b, so only a's file is deleted.
        val old=JSONArray(current.value);(0 until old.length()).map{old.getString(it)}.filter{it!in keep}
            .forEach{file(context,user,it).delete()}
        dao.deletePrefix(user,"images:$work")}}
