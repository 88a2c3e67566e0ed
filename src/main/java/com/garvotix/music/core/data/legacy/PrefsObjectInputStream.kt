package com.garvotix.music.core.data.legacy

import com.garvotix.music.core.data.legacy.entity.User
import java.io.IOException
import java.io.InputStream
import java.io.ObjectInputStream
import java.io.ObjectStreamClass

/**
 * ObjectInputStream that maps class descriptors of the legacy
 * User class name onto the current User class.
 */
class PrefsObjectInputStream(stream: InputStream) : ObjectInputStream(stream) {

    @Throws(IOException::class, ClassNotFoundException::class)
    override fun readClassDescriptor(): ObjectStreamClass {
        var resultClassDescriptor = super.readClassDescriptor() // initially streams descriptor
        // Data written under the old class name is read into the current User. The stream's fields
        // are then read with the current class's layout, so both layouts must stay compatible.
        if (resultClassDescriptor.name == "kz.kcell.music.classes.User") {
            resultClassDescriptor = ObjectStreamClass.lookup(User::class.java) // replace with current
        }
        return resultClassDescriptor
    }
}
