package no.melnebex.views.tag;

/** One tag: its title, the option id it stands for, and whether it starts checked. */
public class HSEQTagEntity {
	private final String title;
	private final String id;
	private final boolean checked;

	public HSEQTagEntity(String title, String id, boolean checked) {
		this.title = title;
		this.id = id;
		this.checked = checked;
	}

	public String getTitle() {
		return title;
	}

	public String getId() {
		return id;
	}

	public boolean isChecked() {
		return checked;
	}
}
