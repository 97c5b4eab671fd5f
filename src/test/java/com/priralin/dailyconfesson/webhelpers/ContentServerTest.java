/*
 * Calls the web helpers directly, outside any screen, and checks the message code each one posts
 * through the inherited reply helper. The server is set up by call so each request is refused: a
 * like or unlike already done, a like check for an unknown user, a comment from an unknown user
 * and a date with no picture. The two JSON parsers are fed the same UTF-8 reply, one as a string
 * and one as an HTTP entity, and both must keep the text intact.
 */
package com.priralin.dailyconfesson.webhelpers;

import static org.junit.Assert.assertEquals;

import com.priralin.dailyconfesson.AppTest;
import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.model.Comment;
import com.priralin.dailyconfesson.model.CurrentUser;
import com.priralin.dailyconfesson.model.Like;
import com.priralin.dailyconfesson.util.JsonParser;
import com.priralin.dailyconfesson.util.JsonParserRegister;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.http.entity.ByteArrayEntity;
import org.junit.Test;

/**
 * The replies of the app's own helpers that no screen test reaches: the server refusing a call,
 * and a reply with text beyond ASCII.
 */
public class ContentServerTest extends AppTest {

    /** Today's picture as the app knows it: ids follow the dates, so yesterday is 1 and today 2. */
    private static final BlessingPicture TODAYS = new BlessingPicture("2", TODAY + "_morning.png", "", TODAY, "morning",
            new ArrayList<Comment>(), new ArrayList<Like>());

    @Test
    public void likeUnlikeAndHasLikedRefused() throws Exception {
        CurrentUser gus = signIn("gus");
        // Liking on the server first makes the app's own like come back as what 9; unliking first
        // likewise makes the app's unlike come back as 29.
        call("like", "picture_id", "2", "user_id", String.valueOf(gus.getId()));
        assertEquals(9, reply(h -> new LikePictureHelper(TODAYS, gus, h)).what);
        call("unlike", "picture_id", "2", "user_id", String.valueOf(gus.getId()));
        assertEquals(29, reply(h -> new UnlikePictureHelper(TODAYS, gus, h)).what);
        // User 99, made by no call here, gives 9 from the like check as well.
        assertEquals(9, reply(h -> new GetLikeHelper(TODAYS, new CurrentUser(99, "nobody", ""), h)).what);
    }

    @Test
    public void commentRefusedAndNoPictureToUpdate() {
        // A comment from user 99 is expected to give 6, and a date with no picture to give 25.
        assertEquals(6, reply(h -> new AddCommentHelper("99", "2", "Thank you", h)).what);
        assertEquals(25, reply(h -> new UpdateBlessingPictureHelper("2001-01-01", "morning", h)).what);
    }

    @Test
    public void repliesKeepTextBeyondAscii() throws Exception {
        String reply = "{\"error_msg\":\"José ✝\"}";
        assertEquals("José ✝", new JsonParserRegister(reply).getJSONObject().getString("error_msg"));
        // The reply is passed as UTF-8 bytes, so the entity parser must decode them as UTF-8 to
        // give back the same text.
        assertEquals("José ✝", new JsonParser(new ByteArrayEntity(reply.getBytes(StandardCharsets.UTF_8)))
                .getJSONObject().getString("error_msg"));
    }
}
