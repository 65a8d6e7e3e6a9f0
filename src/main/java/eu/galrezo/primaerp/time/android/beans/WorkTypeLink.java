/*
 * A link is compared by its work type alone, ignoring its own id. A link with a null work type
 * equals nothing.
 */
package eu.galrezo.primaerp.time.android.beans;

/**
 * A work type linked to a project.
 */
public class WorkTypeLink {

	private String id;
	private WorkType workType;

	public WorkType getWorkType() {
		return workType;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof WorkTypeLink && workType != null && workType.equals(((WorkTypeLink) obj).getWorkType());
	}

	@Override
	public int hashCode() {
		// Hashes the work type's lower-cased id, or 0 when the type or its id is null.
		return workType == null || workType.getId() == null ? 0 : workType.getId().toLowerCase().hashCode();
	}
}
