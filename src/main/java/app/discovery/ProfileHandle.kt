/*
 * Tracks a profile token and two indices, -1 meaning unset; isReady needs both non-negative.
 */
package app.discovery

class ProfileHandle(private val name: String, val token: String) {

    var firstIndex = -1
    var secondIndex = -1

    val isReady : Boolean
        get()
        {
            return firstIndex >= 0 && secondIndex >= 0
        }
}
