/*
 * Declares Open, a stateless singleton with no members, so every reference shares one instance.
 */
package com.telnodex.data

object Open
