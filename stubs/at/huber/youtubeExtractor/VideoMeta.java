package at.huber.youtubeExtractor;

/**
 * Stand-in for the extractor library's VideoMeta: id, title and author of the extracted video.
 */
public class VideoMeta {

    private final String videoId;
    private final String title;
    private final String author;

    VideoMeta(String videoId, String title, String author) {
        this.videoId = videoId;
        this.title = title;
        this.author = author;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }
}
