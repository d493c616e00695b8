// Stand-in for the DNQ sort engine: queries sort in memory, so it holds nothing. Only the members this project calls.
package jetbrains.teamsys.dnq.runtime.queries

class TransientSortEngine
