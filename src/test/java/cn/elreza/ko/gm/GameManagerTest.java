/*
 * Checks GameManager outside the download queue: startup, ROM scanning by extension and zip
 * contents, local games looked up on the rig server, storage eject and mount, package broadcasts
 * for APK games, and the refresh of stored game info. Each test uses a fresh GmRig; ROMs are
 * written under roms in its temp folder, and rig.info maps the value a server request asks for
 * (cid, id or package name) to the JSON data returned. Broadcasts are sent through the Robolectric
 * application and checked by pumping the main looper until the manager's lists change.
 */
package cn.elreza.ko.gm;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Looper;

import cn.elreza.ko.gm.constants.Key;
import cn.elreza.ko.gm.download.service.DownloadService;
import cn.elreza.ko.gm.vo.Game;
import cn.elreza.ko.gm.vo.KOFile;
import cn.elreza.ko.util.CIDUtils;
import cn.elreza.ko.util.SharedPreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import static cn.elreza.ko.gm.GmRig.bytes;
import static cn.elreza.ko.gm.GmRig.write;
import static cn.elreza.ko.gm.GmRig.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = GmTestApp.class)
public class GameManagerTest {

    private GmRig rig;
    private GameManager gm;
    private File roms;

    @Before
    public void setUp() throws Exception {
        rig = new GmRig();
        gm = rig.gm;
        roms = new File(rig.root, "roms");
    }

    @After
    public void tearDown() throws Exception {
        rig.close();
    }

    @Test
    public void initBindsDownloadServiceAndStartsTheEngine() {
        // The rig's init must have started DownloadService, bound to it and initialised the engine
        // before the start event it waited for.
        Intent started = shadowOf(rig.app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        assertTrue(gm.isServiceBound());
        assertTrue(rig.engine.isEngineInitialed());
    }

    @Test
    public void scanGivesEachRomItsGameType() throws Exception {
        Map<String, Integer> expected = new HashMap<String, Integer>();
        // Read index by index with the types below, e.g. gba gives 4 and cso gives 6.
        String[] extensions = {"smc", "sfc", "fig", "swc", "nes", "fds", "unf", "gba", "agb", "iso", "cso"};
        int[] types = {3, 3, 3, 3, 2, 2, 2, 4, 4, 6, 6};
        for (int i = 0; i < extensions.length; i++) {
            write(roms, "rom" + i + "." + extensions[i], bytes(16, i));
            expected.put("rom" + i + "." + extensions[i], types[i]);
        }
        // A zip's type comes from the entry inside, e.g. kof97.zip holding 232-p1.bin must report
        // 5 and mario.zip holding a nes file reports 2.
        String[] sets = {"pacman.zip", "kof97.zip", "dino.zip", "mario.zip", "disc.zip"};
        String[] entries = {"pacman.6e", "232-p1.bin", "cd.u2", "mario.nes", "disc.iso"};
        int[] setTypes = {0, 5, 1, 2, 6};
        for (int i = 0; i < sets.length; i++) {
            write(roms, sets[i], zip(entries[i], bytes(16, i)));
            expected.put(sets[i], setTypes[i]);
        }
        // These three files are left out of expected, so the equality requires the scan to skip
        // them.
        write(roms, "neogeo.zip", zip("bios.rom", bytes(16, 0)));
        write(roms, "notes.zip", zip("readme.txt", bytes(16, 0)));
        write(roms, "readme.txt", bytes(16, 0));

        Map<String, Integer> found = new HashMap<String, Integer>();
        // Keyed by file name, which is unique among the files written here.
        for (KOFile file : gm.scanLocalFiles(roms.getPath())) {
            found.put(file.getName(), file.getGameType());
        }
        assertEquals(expected, found);
    }

    @Test
    public void addLocalGameStoresTheServerInfoFoundByCidAndTheSidecar() throws Exception {
        // Quest has server info by cid only, with no sidecar.
        File quest = write(roms, "quest.gba", bytes(4096, 1));
        // a server may leave game_cate out
        rig.info.put(CIDUtils.getCidHex(quest), "{\"id\":77,\"name\":\"Quest\",\"platform\":4}");
        // The hero.json sidecar beside hero.nes carries id 321, while the server answers hero's
        // cid with id 322.
        File hero = write(roms, "hero.nes", bytes(4096, 2));
        write(roms, "hero.json", "{\"mID\":321,\"mName\":\"Hero\",\"mType\":2}".getBytes("UTF-8"));
        rig.info.put(CIDUtils.getCidHex(hero), "{\"id\":322,\"name\":\"Hero HD\",\"platform\":2,\"game_cate\":[\"act\"]}");

        for (KOFile file : gm.scanLocalFiles(roms.getPath())) {
            gm.addLocalGame(rig.app, file);
        }
        // Server lookups finish off the calling thread, so the test pumps until both ids are
        // stored.
        rig.until("server info stored", () -> gm.getGame(77) != null && gm.getGame(322) != null);

        // Two rows in all with ids 77 and 322, so the sidecar's id 321 leaves no row of its own.
        assertEquals(2, gm.getGameList().size());
        Game game = gm.getGame(77);
        assertEquals("Quest", game.getName());
        // A game added from local files is stored with status 5, where a downloaded one reaches 4.
        assertEquals(5, game.getStatus());
        assertEquals("quest.gba", game.getFileName());
        // Tags come from game_cate, here the single entry act.
        assertEquals("act", gm.getGame(322).getTags());
    }

    @Test
    public void storageEjectRecyclesGamesAndMountRestoresThem() throws Exception {
        File usb = new File(rig.root, "usb");
        // No info is set for zelda's cid, so the server answers with empty data.
        KOFile rom = gm.createKOFile(write(usb, "zelda.nes", bytes(64, 3)));
        gm.addLocalGame(rig.app, rom);
        // One cid request is logged; the waiting ensures it went out before the download starts.
        rig.until("cid asked", () -> rig.requests.size() == 1);
        // A downloaded game lands in the same usb folder, so both games sit on the ejected
        // storage.
        gm.addGameTask(rig.game(130, 2, "mario.nes", usb, bytes(1000, 4)));
        rig.until("downloaded", () -> gm.getGame(130) != null && gm.getGame(130).getStatus() == 4);
        File away = new File(rig.root, "away");
        // The folder is moved away so the files are really gone when the eject arrives.
        assertTrue(usb.renameTo(away));

        // Eject empties the game list, but zelda is still found by its file and marked recycled.
        rig.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(usb)));
        rig.until("recycled", () -> gm.getGameList().isEmpty());
        assertTrue(gm.getGameByFile(rom).isRecycled());

        // Files back first, then mount: both games return, game 130 keeps status 4, and no delete
        // was ever reported for it.
        assertTrue(away.renameTo(usb));
        rig.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(usb)));
        rig.until("restored", () -> gm.getGameList().size() == 2);
        assertFalse(gm.getGameByFile(rom).isRecycled());
        assertEquals(4, gm.getGame(130).getStatus());
        assertFalse(rig.events.contains("deleted:130"));
    }

    @Test
    public void packageAddedAndRemovedUpdateTheApkGame() throws Exception {
        // Info keyed by package name, since that is what an APK game is looked up by.
        rig.info.put("com.example.kart", "{\"id\":55,\"name\":\"Kart\",\"platform\":7,"
                + "\"source_name\":\"com.example.kart\",\"pkg_name\":\"kart.apk\",\"game_cate\":[]}");
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = "com.example.kart";
        // An APK game is added from its ApplicationInfo and stored with status 5.
        gm.addLocalGame(rig.app, app);
        rig.until("apk game stored", () -> gm.getGameByPackageName("com.example.kart") != null);
        assertEquals(5, gm.getGame(55).getStatus());

        // The package-added broadcast moves it to installed (4).
        rig.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.kart")));
        rig.until("installed", () -> gm.getGame(55).getStatus() == 4);
        Uri kart = Uri.parse("package:com.example.kart");
        // an update: removed while replacing, then replaced
        rig.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, kart).putExtra(Intent.EXTRA_REPLACING, true));
        rig.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, kart));
        // Both update broadcasts are handled before the check; the game must survive the removal
        // marked as replacing.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(gm.getGameByPackageName("com.example.kart"));

        // A removal without the replacing extra deletes the game.
        rig.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, kart));
        rig.await("deleted:55");
        assertEquals(null, gm.getGameByPackageName("com.example.kart"));
    }

    @Test
    public void updateGameInfoFromServerRefreshesEveryGameStillOnDisk() throws Exception {
        File alpha = write(roms, "alpha.nes", bytes(64, 4));
        File beta = write(roms, "beta.nes", bytes(64, 5));
        rig.info.put(CIDUtils.getCidHex(alpha), "{\"id\":201,\"name\":\"Alpha\",\"platform\":2,\"game_cate\":[]}");
        rig.info.put(CIDUtils.getCidHex(beta), "{\"id\":202,\"name\":\"Beta\",\"platform\":2,\"game_cate\":[]}");
        gm.addLocalGame(rig.app, gm.createKOFile(alpha));
        gm.addLocalGame(rig.app, gm.createKOFile(beta));
        rig.until("games stored", () -> gm.getGame(201) != null && gm.getGame(202) != null);
        // the missing ROM comes first in the list
        gm.updateGameLastPlayTime(202, System.currentTimeMillis() + 1000);
        // Beta's file is deleted, so its game is no longer on disk.
        assertTrue(beta.delete());
        // Keyed by id, which is what the single-game request asks for.
        rig.info.put("201", "{\"id\":201,\"name\":\"Alpha 2\",\"platform\":2,\"en_name\":\"Alpha 2\",\"source_name\":\"\","
                + "\"icon_url\":\"\",\"hd_img\":\"\",\"guide_img_new\":\"\",\"language\":\"en\",\"game_intro\":\"\"}");

        // Refresh must skip beta, update alpha's name and store a refresh time in shared
        // preferences.
        gm.updateGameInfoFromServer(rig.app);
        rig.until("info refreshed", () -> "Alpha 2".equals(gm.getGame(201).getName()));
        // No single-game request went out for 202, whose file is gone.
        assertFalse(rig.requests.contains("/tv/game_single_game.fcg 202"));
        assertTrue(SharedPreferenceUtils.getLong(rig.app, Key.SP_UPDATE_GAME_INFO_TIME, 0) > 0);
    }
}
