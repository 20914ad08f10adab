/*
 * Holds four text fields for one video: thumbnail, path, size and duration. Each field is public
 * and also has a getter and setter that read and write that same field directly.
 */
package videodownloader.moviedownloader.model;

public class Video {

    public String thumbnail;
    public String path;
    public String size;
    public String duration;

    public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}
	
	public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

}
