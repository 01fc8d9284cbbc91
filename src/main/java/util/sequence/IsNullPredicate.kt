/*
 * A reusable predicate that returns true only for null.
 */
package util.sequence

class IsNullPredicate : Function1<Any?, Boolean>{
    override fun invoke(p1: Any?): Boolean {
        return p1==null;
    }
    companion object{
        val instance = IsNullPredicate()
    }

}
