// Stand-in for the DNQ incoming-link violation (an on-delete FAIL that blocks a delete): only the members this project calls.
package com.jetbrains.teamsys.dnq.database

class IncomingLinkViolation(val linkName: String, val description: List<String>)
