/*
 * Runs GameManager's download flows that succeed or stop on request: native game downloads paused,
 * resumed, deleted and unzipped, and HTTP tasks resumed with Range or failed by their cid check.
 * Each test sets up a GmRig, whose server sends half of a ranged download from byte 0 and then
 * waits on the gate; with the gate shut, that half is a fixed point to pause or delete at.
 * Progress is followed through the listener events and the downloaded size in the task row.
 */
package cn.elreza.ko.gm;

import cn.elreza.ko.gm.download.vo.Task;
import cn.elreza.ko.gm.vo.Game;
import cn.elreza.ko.util.CIDUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import static cn.elreza.ko.gm.GmRig.bytes;
import static cn.elreza.ko.gm.GmRig.write;
import static cn.elreza.ko.gm.GmRig.zip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = GmTestApp.class)
public class DownloadTest {

    private GmRig rig;
    private GameManager gm;
    private File dl;

    @Before
    public void setUp() throws Exception {
        rig = new GmRig();
        gm = rig.gm;
        dl = new File(rig.root, "dl");
    }

    @After
    public void tearDown() throws Exception {
        rig.close();
    }

    /**
     * Task for pName on the rig server, saved into dl; id, size and status are left for
     * addHttpTask to fill.
     */
    private Task httpTask(int pGameID, String pName) {
        Task task = new Task();
        task.setGameID(pGameID);
        task.setUrl(rig.url("/" + pName));
        task.setFilePath(dl.getPath());
        task.setFileName(pName);
        return task;
    }

    /**
     * Pumps until the task row records exactly pSize bytes, e.g. 50000 of a 100000-byte ROM, where
     * the shut gate holds the first request.
     */
    private void untilDownloaded(final int pGameID, final long pSize) throws Exception {
        rig.until("downloaded " + pSize, () -> gm.getTaskByGameID(pGameID).getDownloadedSize() == pSize);
    }

    @Test
    public void nativeDownloadPausesResumesFinishesAndUnzipsThePspGame() throws Exception {
        byte[] iso = bytes(200000, 1);
        // A type-6 game served as a zip with one iso entry, so finishing must also unzip it.
        byte[] zip = zip("game.iso", iso);
        gm.addGameTask(rig.game(101, 6, "game.zip", dl, zip));
        // Events come in this order: waiting, added, then status 1 while downloading.
        rig.await("waiting:101");
        rig.await("added");
        rig.await("task:101:1");
        // The first request stops at half, so the row reaches exactly zip.length / 2.
        untilDownloaded(101, zip.length / 2);

        // Pause gives status 2; resume sends a new ranged request from the paused size, reaches 3,
        // then the unzip reports 1 and 3.
        gm.pauseTask(gm.getTaskByGameID(101));
        rig.await("task:101:2");
        gm.resumeTask(gm.getTaskByGameID(101));
        rig.await("task:101:3");
        rig.await("zip:101:1");
        rig.await("zip:101:3");

        // The resumed request asks from exactly half; a request from above 0 is never held by the
        // gate, so it runs to the end.
        assertTrue(rig.requests.contains("/game.zip bytes=" + zip.length / 2 + "-"));
        assertEquals(zip.length, gm.getTaskByGameID(101).getDownloadedSize());
        Game game = gm.getGame(101);
        // After unzipping the game is installed (4), its file name is the zip entry's, and the zip
        // itself is gone.
        assertEquals(4, game.getStatus());
        assertEquals("game.iso", game.getFileName());
        assertArrayEquals(iso, Files.readAllBytes(new File(dl, "game.iso").toPath()));
        assertFalse(new File(dl, "game.zip").exists());
    }

    @Test
    public void deleteTaskStopsTheDownloadAndRemovesFilesAndRows() throws Exception {
        byte[] rom = bytes(100000, 2);
        gm.addGameTask(rig.game(102, 2, "x.nes", dl, rom));
        rig.await("task:102:1");
        untilDownloaded(102, rom.length / 2);
        // A download in progress writes to the file name plus .td.
        assertTrue(new File(dl, "x.nes.td").exists());

        // Deleting mid-download must stop the worker, drop both rows and remove the partial file.
        gm.deleteTask(gm.getTaskByGameID(102));
        rig.await("deleted:102");
        assertNull(gm.getGame(102));
        assertNull(gm.getTaskByGameID(102));
        assertFalse(new File(dl, "x.nes.td").exists());
    }

    @Test
    public void engineBroadcastsPauseAndResumeTheDownloads() throws Exception {
        byte[] rom = bytes(100000, 3);
        gm.addGameTask(rig.game(103, 2, "y.nes", dl, rom));
        rig.await("task:103:1");
        untilDownloaded(103, rom.length / 2);

        // The engine broadcasts pause (2) and resume (3) the running task without touching it
        // directly.
        gm.broadcastPauseEngine(rig.app);
        rig.await("task:103:2");
        gm.broadcastResumeEngine(rig.app);
        rig.await("task:103:3");
        // The resumed part starts above byte 0, so the gate never holds it and the whole ROM is
        // written out.
        assertArrayEquals(rom, Files.readAllBytes(new File(dl, "y.nes").toPath()));
    }

    @Test
    public void httpUpdateResumesWithRangeAfterPause() throws Exception {
        byte[] apk = bytes(300000, 4);
        // The expected cid comes from a copy in root, apart from the dl folder the task writes to.
        String cid = CIDUtils.getCidHex(write(rig.root, "expected", apk));
        rig.serve("/update.apk", apk);
        Task task = httpTask(999, "update.apk");
        gm.addHttpTask(task, cid);
        rig.await("task:999:1");
        // Any bytes read is enough; the gate is opened only after the pause is asked, so the first
        // response can't complete before it.
        rig.until("reading", () -> gm.getTaskByGameID(999).getDownloadedSize() > 0);
        gm.pauseHttpTask(task);
        rig.gate.countDown();
        rig.await("task:999:2");
        long done = gm.getTaskByGameID(999).getDownloadedSize();
        // The paused size must fall strictly inside the file, so the resume has something to ask a
        // Range for.
        assertTrue(done > 0 && done < apk.length);

        // A new task for the same game id and URL resumes the paused row.
        gm.addHttpTask(httpTask(999, "update.apk"), cid);
        rig.until("resumed", () -> {
            // refused (102409) while the paused worker is still on its way out: add it again
            if (rig.events.removeIf(e -> e.startsWith("failed:999:102409"))) {
                gm.addHttpTask(httpTask(999, "update.apk"), cid);
            }
            return rig.events.contains("task:999:3");
        });
        // The resumed request starts at exactly the paused size, and the joined file must equal
        // the served bytes.
        assertTrue(rig.requests.contains("/update.apk bytes=" + done + "-"));
        assertArrayEquals(apk, Files.readAllBytes(new File(dl, "update.apk").toPath()));
    }

    @Test
    public void httpTaskFailsTheCidCheckOnAlteredBytes() throws Exception {
        byte[] so = bytes(50000, 5);
        String cid = CIDUtils.getCidHex(write(rig.root, "expected", so));
        // One served byte is changed after the cid was taken, so the finished file can't match it.
        so[100]++;
        rig.serve("/lib.so", so);
        // Gate opened so the download finishes and reaches the cid check.
        rig.gate.countDown();
        gm.addHttpTask(httpTask(888, "lib.so"), cid);
        rig.await("task:888:4");
        // The task ends at status 4 with the cid-check error code.
        assertEquals(Task.ERROR_CID_CHECK_FAIL, gm.getTaskByGameID(888).getErrorCode());
    }
}
