package at.huber.youtubeExtractor;

/**
 * Stand-in for the extractor library's YtFile: one stream of a video (only its URL is used).
 */
public class YtFile {

    private final String url;

    YtFile(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
