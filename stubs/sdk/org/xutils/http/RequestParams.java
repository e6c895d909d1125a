// Stand-in for xUtils3's RequestParams: URL, multipart file parts and a download target.
package org.xutils.http;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {
    private final String uri;
    private boolean multipart;
    private String saveFilePath;
    private final List<Object[]> fileParams = new ArrayList<Object[]>();

    public RequestParams(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public void setMultipart(boolean multipart) {
        this.multipart = multipart;
    }

    public boolean isMultipart() {
        return multipart || !fileParams.isEmpty();
    }

    /** Adds a file part; a null contentType is guessed from the file name. */
    public void addBodyParameter(String name, File file, String contentType) {
        fileParams.add(new Object[]{name, file, contentType});
    }

    public List<Object[]> getFileParams() {
        return fileParams;
    }

    public void setSaveFilePath(String saveFilePath) {
        this.saveFilePath = saveFilePath;
    }

    public String getSaveFilePath() {
        return saveFilePath;
    }
}
