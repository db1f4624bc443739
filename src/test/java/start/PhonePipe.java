/*
 * The phone's pipe (ParcelFileDescriptor.createPipe), one of the phone's devices in Phone.kt: a FIFO,
 * so its reader waits for what the writer writes until every writer has closed it, where
 * Robolectric's pipe is a plain file whose reader meets its end at once.
 */
package start;

import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class PhonePipe extends ShadowParcelFileDescriptor {
    /** Each pipe's write end and its FIFO, so a recorder handed the write end holds its own. */
    public static final Map<FileDescriptor, File> fifos = Collections.synchronizedMap(new WeakHashMap<>());

    @Implementation
    protected static ParcelFileDescriptor[] createPipe() throws IOException {
        File fifo = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("pipes").toFile(), UUID.randomUUID().toString());
        try {
            if (new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor() != 0) throw new IOException("mkfifo failed");
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        fifo.deleteOnExit();
        // The write end first: it reads too, so neither open waits for the other side.
        ParcelFileDescriptor write = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE);
        fifos.put(write.getFileDescriptor(), fifo);
        return new ParcelFileDescriptor[] {ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY), write};
    }
}
