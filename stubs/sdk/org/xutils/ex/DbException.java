// Stand-in for xUtils3's DbException: the checked exception thrown by DbManager calls.
package org.xutils.ex;

public class DbException extends Exception {

    public DbException(String message) {
        super(message);
    }

    public DbException(Throwable cause) {
        super(cause);
    }
}
