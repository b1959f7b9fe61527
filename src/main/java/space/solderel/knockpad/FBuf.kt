package space.solderel.knockpad

/** Growable float buffer; the first [size] values of [a] are in use. */
class FBuf {
    var a = FloatArray(96); private set
    var size = 0; private set

    fun add(v: Float) {
        if (size == a.size) a = a.copyOf(size * 2)
        a[size++] = v
    }

    fun clear() { size = 0 }

    fun toArray(): FloatArray = a.copyOf(size)
}
