// Stands in for the CleanIt servers when the app is started by itself: starts the replacement
// backend (Backend.kt) and the update server (UpdateStub.kt) on 127.0.0.1:${stub.port} and blocks until the process is stopped.
package com.telnodex.stubs

fun main() {
    Backend.start()
    UpdateStub.install()
    println("CleanIt replacement backend on http://127.0.0.1:${Backend.port}/api/")
    Thread.currentThread().join()
}
