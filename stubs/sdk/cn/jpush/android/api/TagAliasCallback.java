// Stand-in for JPush's TagAliasCallback: told the result of an alias/tags call (0 = success).
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
    void gotResult(int code, String alias, Set<String> tags);
}
