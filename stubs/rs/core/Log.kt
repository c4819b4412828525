// Stand-in for the platform library's logging (rs.core): prints to standard output.
package rs.core

fun log(message: String) = println(message)

fun severe(message: String) = println("SEVERE: $message")
