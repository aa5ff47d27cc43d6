/*
 * Drives GameManager's download paths that are refused, fail or repeat, each test on a fresh GmRig
 * with its own temp folder, loopback server and bound DownloadService, closed after the test.
 * Tests queue game or HTTP tasks, wait for the listener events the rig logs as strings such as
 * failed:<game id>:<result>:<description> or task:<game id>:<status>, then read rows back through
 * GameManager. The rig's gate holds a ranged download from byte 0 at half the file, so a test that
 * needs a download to finish counts it down first.
 */
package cn.elreza.ko.gm;

import cn.elreza.ko.gm.db.GameDBManager;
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

import static cn.elreza.ko.gm.GmRig.bytes;
import static cn.elreza.ko.gm.GmRig.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** Error paths and rules under the downloads. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GmTestApp.class)
public class DownloadFaultTest {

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
     * Type-2 game saved into dl as <id>.nes; unlike GmRig.game it sets no file size and serves
     * nothing, so only the URL decides how the add goes.
     */
    private Game game(int pID, String pUrl) {
        Game game = new Game();
        game.setID(pID);
        game.setType(2);
        game.setFileName(pID + ".nes");
        game.setFilePath(dl.getPath());
        game.setFileUrl(pUrl);
        return game;
    }

    @Test
    public void refusedTasksAreToldWithTheirReason() throws Exception {
        // An empty URL is refused with result 404 and its description, and no game row is left.
        gm.addGameTask(game(104, ""));
        rig.await("failed:104:404:Invalid download task");
        assertNull(gm.getGame(104));

        // The same game added twice: the second add is refused with 405 even though /105.nes is
        // never served.
        gm.addGameTask(game(105, rig.url("/105.nes")));
        gm.addGameTask(game(105, rig.url("/105.nes")));
        rig.await("failed:105:405:The game already exists");

        // A null task and null cid handed straight to the service; the test passes as long as the
        // call returns without throwing.
        rig.service.get().addHttpTask(null, null);
    }

    @Test
    public void waitingTasksKeepARowEach() throws Exception {
        // Neither file is served, yet each queued task still gets its own row.
        gm.addGameTask(game(106, rig.url("/106.nes")));
        gm.addGameTask(game(107, rig.url("/107.nes")));
        assertNotNull(gm.getTaskByGameID(106));
        assertNotNull(gm.getTaskByGameID(107));

        // Deleting one waiting task removes only its row; the other stays queued.
        gm.deleteTask(gm.getTaskByGameID(106));
        rig.await("deleted:106");
        assertNull(gm.getTaskByGameID(106));
        assertNotNull(gm.getTaskByGameID(107));
    }

    @Test
    public void httpFileAlreadyCompleteWithItsCidFinishesAndIsTold() throws Exception {
        // The complete file is already in dl, and its cid is the one the task must match.
        byte[] apk = bytes(20000, 6);
        String cid = CIDUtils.getCidHex(write(dl, "update.apk", apk));
        rig.serve("/update.apk", apk);
        // A row at the first HTTP task id with status 2 (the status a pause leaves) whose
        // downloaded size already equals the file size.
        Task paused = new Task();
        paused.setID(GameDBManager.HTTP_TASKID_BASE);
        paused.setGameID(999);
        paused.setStatus(2);
        paused.setUrl(rig.url("/update.apk"));
        paused.setFilePath(dl.getPath());
        paused.setFileName("update.apk");
        paused.setFileSize(apk.length);
        paused.setDownloadedSize(apk.length);
        GameDBManager.getInstance().insertTask(paused);

        // No id, size or status set here; addHttpTask must find the stored row by game id and URL.
        Task again = new Task();
        again.setGameID(999);
        again.setUrl(paused.getUrl());
        again.setFilePath(dl.getPath());
        again.setFileName("update.apk");
        // The stored row and file are complete, so the task reaches status 3 with one request and
        // no Range header, the only entry in requests.
        gm.addHttpTask(again, cid);
        rig.await("task:999:3");
        assertEquals("[/update.apk null]", rig.requests.toString());
    }

    @Test
    public void httpTaskFailsAndIsToldWhenTheServerDropsTheDownload() throws Exception {
        // the size is answered, the ranged download is dropped unanswered
        rig.server.createContext("/drop.apk", ex -> {
            // Only a request without Range is answered, with 1000 zero bytes; a ranged request is
            // closed with no status line sent.
            if (ex.getRequestHeaders().getFirst("Range") == null) {
                ex.sendResponseHeaders(200, 1000);
                ex.getResponseBody().write(new byte[1000]);
            }
            ex.close();
        });
        Task task = new Task();
        task.setGameID(999);
        task.setUrl(rig.url("/drop.apk"));
        task.setFilePath(dl.getPath());
        task.setFileName("drop.apk");
        gm.addHttpTask(task, null);
        // The dropped ranged download ends the task at status 4 with the IO error code.
        rig.await("task:999:4");
        assertEquals(Task.ERROR_IO_EXCEPTION, gm.getTaskByGameID(999).getErrorCode());
    }

    @Test
    public void gameDownloadedAgainAfterDeleteIsInstalledAgain() throws Exception {
        // The gate is opened first, so the ranged request from byte 0 gets the whole 1000 bytes at
        // once.
        rig.serve("/108.nes", bytes(1000, 7));
        rig.gate.countDown();
        gm.addGameTask(game(108, rig.url("/108.nes")));
        rig.until("installed", () -> gm.getGame(108) != null && gm.getGame(108).getStatus() == 4);
        // Status 4 is the installed state; the game is deleted and must not then be refused as
        // existing.
        gm.deleteGame(gm.getGame(108));
        rig.await("deleted:108");

        // The same id and URL again must run the whole download and install a second time.
        gm.addGameTask(game(108, rig.url("/108.nes")));
        rig.until("installed again", () -> gm.getGame(108) != null && gm.getGame(108).getStatus() == 4);
    }
}
