package norvinia.xml;

/**
 * Map key for the serializer's id map: objects are told apart by identity, while boxed primitives
 * and String compare by value (Array.get boxes the elements of a primitive array afresh each time).
 */
class ObjectWrapper {
	private final Object object;

	public ObjectWrapper(Object object) {
		this.object = object;
	}

	private boolean isComparedByValue() {
		return object instanceof String || object instanceof Number || object instanceof Boolean || object instanceof Character;
	}

	@Override
	public int hashCode() {
		return isComparedByValue() ? object.hashCode() : System.identityHashCode(object);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ObjectWrapper))
			return false;
		Object otherObject = ((ObjectWrapper) other).object;
		if (isComparedByValue())
			return object.getClass() == otherObject.getClass() && object.equals(otherObject);
		return object == otherObject;
	}
}
