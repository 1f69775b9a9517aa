/* Stand-in for org.bukkit.util.Transformation: a display's offset, rotations and scale. */
package org.bukkit.util

import org.joml.Quaternionf
import org.joml.Vector3f

class Transformation(
    val translation: Vector3f,
    val leftRotation: Quaternionf,
    val scale: Vector3f,
    val rightRotation: Quaternionf
)
