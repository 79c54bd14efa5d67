package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import core.IMLoader;

import java.io.File;

import javax.microedition.lcdui.ImageItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J16: avatars fetched over HTTP, cached across restarts, shown in the list, the chat and the info; removed ones go. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AvatarTest extends MidletCase {

    static File data;

    @BeforeClass
    public static void start() throws Exception {
        data = gatewayData();
        startGateway("--data", data.getPath());
        startMidlet();
        connectIcq();
    }

    static Contact bob() {
        return IMLoader.getContacts().getContact(Contact.keyOf('I', "222222"));
    }

    /**
     * a0_ sorts before a_, since '0' comes before '_', so it runs before any avatar is fetched.
     */
    @Test
    public void a0_eachPartOfAMultipartAnswerIsReadOnItsOwn() throws Exception {
        byte[] image = java.nio.file.Files.readAllBytes(new File("stubs/avatars/I_222222.png").toPath());
        java.io.ByteArrayOutputStream answer = new java.io.ByteArrayOutputStream();
        // Each row is user id, hash, and whether the part has a Content-Length and the image. The
        // 333333 part has neither.
        String[][] parts = {{"444444", "annhash", "yes"}, {"333333", "nolength", "no"}, {"111111", "ownhash", "yes"}};
        for (String[] part : parts) {
            // Headers end with a blank line; the body follows, then CRLF before the next boundary.
            answer.write(("--XYZ\r\n" + (part[2].equals("yes") ? "Content-Length: " + image.length + "\r\n" : "")
                + "IMPlus-Tr: I\r\nIMPlus-Lgn: 111111\r\nIMPlus-UserID: " + part[0] + "\r\nIMPlus-Hash: " + part[1]
                + "\r\n\r\n").getBytes("UTF-8"));
            answer.write(part[2].equals("yes") ? image : new byte[0]);
            answer.write("\r\n".getBytes("UTF-8"));
        }
        // "--XYZ--" closes the answer.
        answer.write("--XYZ--\r\n".getBytes("UTF-8"));
        MultipartParser.parseMultipart(new java.io.ByteArrayInputStream(answer.toByteArray()), "XYZ");
        Contact ann = IMLoader.getContacts().getContact(Contact.keyOf('I', "444444"));
        // 32 is the width of the stub image.
        assertEquals(32, ann.getAvatar().getWidth());
        assertEquals("annhash", AvatarHashCache.getInstance().get(ann.getKey()));
        assertEquals("ownhash", AvatarHashCache.getInstance().get(Contact.keyOf('I', "111111")));
        // A part without a length stores no hash.
        assertEquals(null, AvatarHashCache.getInstance().get(Contact.keyOf('I', "333333")));

        // a read that fails, as on a dropped connection, ends the reading
        Thread reader = new Thread(() -> MultipartParser.parseMultipart(new java.io.InputStream() {
            public int read() throws java.io.IOException {
                throw new java.io.IOException("dropped");
            }
        }, "XYZ"));
        // A daemon thread, so a reader that hangs cannot keep the JVM running.
        reader.setDaemon(true);
        reader.start();
        reader.join(10000);
        assertFalse("the reading goes on after the failure", reader.isAlive());
    }

    @Test
    public void a_theAvatarIsFetchedAndShown() {
        awaitGateway("<< \\[.*\\] AvatarReq tr\\(I\\) id\\(222222\\) lgn\\(111111\\)");
        awaitGateway("HTTP POST /gate/get_avatar");
        // The default avatar is one cached instance, so comparing by identity tells a fetched
        // avatar apart.
        await("Bob's avatar", () -> bob().getAvatar() != IconCache.getDefaultAvatar());
        assertEquals(32, bob().getAvatar().getWidth());
        assertSame(IconCache.getDefaultAvatar(), IMLoader.getContacts().getContact(Contact.keyOf('I', "333333")).getAvatar());

        choose(Strings.CMD_CONTACTS);
        select(screen(ContactList.class), "Bob");
        choose(Strings.INFO);
        assertSame(bob().getAvatar(), ((ImageItem) screen(ContactInfoForm.class).get(0)).getImage());
        choose(Strings.CANCEL_LABEL);
        ChatCanvas chat = openChat("Bob");
        assertSame(bob(), field(chat, "contact"));
        choose(Strings.CONTACTS);
        choose(Strings.BACK);
        screen(AccountListScreen.class);
    }

    @Test
    public void b_theCachedAvatarComesBackAfterARestartWithoutADownload() throws Exception {
        restartAndCheck(AvatarTest.class, "bobHasHisAvatar");
        // One AvatarReq over both runs: after the restart the cached avatar was used.
        assertEquals(1, gatewayCount("<< \\[.*\\] AvatarReq tr\\(I\\) id\\(222222\\)"));
    }

    static void bobHasHisAvatar() {
        await("Bob", () -> bob() != null);
        assertNotSame(IconCache.getDefaultAvatar(), bob().getAvatar());
    }

    @Test
    public void c_aRemovedAvatarGoes() throws Exception {
        // The gateway's stored file for Bob is removed before the restart.
        assertTrue(new File(data, "avatars/I_222222.png").delete());
        restartAndCheck(AvatarTest.class, "bobLosesHisAvatar");
    }

    static void bobLosesHisAvatar() throws Exception {
        await("ICQ connected", () -> IMLoader.getAccountManager().isConnected('I'));
        // Once connected, the hash for Bob is expected to be cleared.
        await("the removal", () -> AvatarHashCache.getInstance().get(Contact.keyOf('I', "222222")) == null);
        // A further restart checks that the cleared cache leaves the default avatar.
        restartAndCheck(AvatarTest.class, "bobHasTheDefaultAvatar");
    }

    static void bobHasTheDefaultAvatar() {
        await("Bob", () -> bob() != null);
        assertSame(IconCache.getDefaultAvatar(), bob().getAvatar());
    }
}
