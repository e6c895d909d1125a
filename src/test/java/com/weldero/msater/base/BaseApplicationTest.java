/*
 * Checks that BaseApplication restores the stored user when onCreate runs. restartWith saves a
 * user with a given login state through the shared dbManager, then runs onCreate again on the same
 * application object. The test reads the static currentUser and loggedIn afterwards: state "2"
 * comes back logged out and "1" logged in, with the stored fields intact.
 */
package com.weldero.msater.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.weldero.msater.bean.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {

    private BaseApplication restartWith(String loginState) throws Exception {
        User user = new User();
        user.setUserId("7");
        user.setPhoneNum("13800000009");
        user.setLoginState(loginState);
        BaseApplication.dbManager.saveOrUpdate(user);
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        // onCreate is called by hand to re-run startup on the existing application object.
        app.onCreate();
        return app;
    }

    @Test
    public void storedUserComesBackLoggedInOrOutAsStored() throws Exception {
        restartWith("2");
        assertEquals("7", BaseApplication.currentUser.getUserId());
        assertFalse(BaseApplication.loggedIn);
        restartWith("1");
        assertEquals("13800000009", BaseApplication.currentUser.getPhoneNum());
        assertTrue(BaseApplication.loggedIn);
    }
}
