package com.priralin.dailyconfesson.webhelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.os.Message;

import com.priralin.dailyconfesson.AppTest;
import com.priralin.dailyconfesson.DatabaseHelper;
import com.priralin.dailyconfesson.model.ArchivePictureHolder;
import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.model.Comment;
import com.priralin.dailyconfesson.model.CurrentUser;
import com.priralin.dailyconfesson.model.Like;
import com.priralin.dailyconfesson.model.YearArchiveHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Each call the app makes, through the app's own helper, against the content server. */
public class ContentServerTest extends AppTest {

    /** Today's picture as the app knows it: ids follow the dates, so yesterday is 1 and today 2. */
    private static final BlessingPicture TODAYS = new BlessingPicture("2", TODAY + "_morning.png", "", TODAY, "morning",
            new ArrayList<Comment>(), new ArrayList<Like>());

    private static ProgressDialog dialog() {
        return new ProgressDialog(RuntimeEnvironment.getApplication());
    }

    @Test
    public void pictureOfADate() {
        Message reply = reply(h -> new GetBlessingPictureHelper(YESTERDAY, "morning", h));
        assertEquals(4, reply.what);
        assertEquals(YESTERDAY + "_morning.png", ((BlessingPicture) reply.obj).getShortName());
        assertEquals(5, reply(h -> new GetBlessingPictureHelper("2001-01-01", "morning", h)).what);
    }

    @Test
    public void allPicturesForTheArchive() {
        Message reply = reply(GetArchivePicturesHelper::new);
        assertEquals(20, reply.what);
        List<String> dates = new ArrayList<>();
        for (YearArchiveHolder year : (List<YearArchiveHolder>) reply.obj) {
            for (ArchivePictureHolder month : year.getArchivePictureHolderList()) {
                month.getArchivePictures().forEach(p -> dates.add(p.getShowDate()));
            }
        }
        assertEquals(List.of(YESTERDAY), dates);
    }

    @Test
    public void likedPicturesMostLikedFirstAndOneUsersLikes() throws Exception {
        CurrentUser ann = signIn("ann");
        CurrentUser bob = signIn("bob");
        call("like", "picture_id", "1", "user_id", String.valueOf(ann.getId()));
        call("like", "picture_id", "2", "user_id", String.valueOf(ann.getId()));
        call("like", "picture_id", "2", "user_id", String.valueOf(bob.getId()));

        List<BlessingPicture> popular = (List<BlessingPicture>) reply(h -> new GetLikedPicturesHelper(h, "")).obj;
        assertEquals(TODAY, popular.get(0).getShowDate());
        assertEquals(2, popular.get(0).getLikesCount());
        assertEquals(YESTERDAY, popular.get(1).getShowDate());

        List<BlessingPicture> bobs = (List<BlessingPicture>) reply(h -> new GetLikedPicturesHelper(h, String.valueOf(bob.getId()))).obj;
        assertEquals(1, bobs.size());
        assertEquals(TODAY, bobs.get(0).getShowDate());
    }

    @Test
    public void registrationKeepsTheUserAndRefusesATakenName() throws Exception {
        assertEquals(1, reply(h -> new RegisterUserHelper("carol", "pw", "carol@example.com", null, dialog(), h)).what);
        assertEquals("carol", DatabaseHelper.getInstance().getCurrentUser().getUsername());

        Message taken = reply(h -> new RegisterUserHelper("carol", "pw2", "c2@example.com", null, dialog(), h));
        assertEquals(21, taken.what);
        assertTrue(((String) taken.obj).contains("taken"));
    }

    @Test
    public void logInWithTheRightOrAWrongPassword() throws Exception {
        signIn("dave");
        DatabaseHelper.getInstance().addNewUser(new CurrentUser(99, "someone", ""));
        Message wrong = reply(h -> new LoginUserHelper("dave", "wrong", dialog(), h));
        assertEquals(21, wrong.what);
        assertEquals("Wrong user name or password", wrong.obj);

        assertEquals(1, reply(h -> new LoginUserHelper("dave", "secret", dialog(), h)).what);
        assertEquals("dave@example.com", DatabaseHelper.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void avatarOfTheSignedInUser() throws Exception {
        signIn("erin");
        assertEquals(33, reply(GetAvatarHelper::new).what);

        assertEquals(1, reply(h -> new RegisterUserHelper("fay", "pw", "fay@example.com", null, dialog(), h)).what);
        Message avatar = reply(GetAvatarHelper::new);
        assertEquals(34, avatar.what);
        assertTrue(new File((String) avatar.obj).length() > 0);
    }

    @Test
    public void likeHasLikedAndUnlike() throws Exception {
        CurrentUser gus = signIn("gus");
        assertEquals(31, reply(h -> new GetLikeHelper(TODAYS, gus, h)).what);
        assertEquals(8, reply(h -> new LikePictureHelper(TODAYS, gus, h)).what);
        assertEquals(9, reply(h -> new LikePictureHelper(TODAYS, gus, h)).what);
        assertEquals(30, reply(h -> new GetLikeHelper(TODAYS, gus, h)).what);
        assertEquals(28, reply(h -> new UnlikePictureHelper(TODAYS, gus, h)).what);
        assertEquals(29, reply(h -> new UnlikePictureHelper(TODAYS, gus, h)).what);
        assertEquals(9, reply(h -> new GetLikeHelper(TODAYS, new CurrentUser(99, "nobody", ""), h)).what);
    }

    @Test
    public void addedCommentComesBackWithThePicture() throws Exception {
        CurrentUser hal = signIn("hal");
        assertEquals(7, reply(h -> new AddCommentHelper(String.valueOf(hal.getId()), "2", "Thank you", h)).what);
        assertEquals(6, reply(h -> new AddCommentHelper("99", "2", "Thank you", h)).what);

        Message updated = reply(h -> new UpdateBlessingPictureHelper(TODAY, "morning", h));
        assertEquals(24, updated.what);
        Comment comment = ((BlessingPicture) updated.obj).getComments().get(0);
        assertEquals("Thank you", comment.getContent());
        assertEquals("hal", comment.getCommentUser().getUsername());
        assertTrue(comment.getCreateTime().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(25, reply(h -> new UpdateBlessingPictureHelper("2001-01-01", "morning", h)).what);
    }
}
