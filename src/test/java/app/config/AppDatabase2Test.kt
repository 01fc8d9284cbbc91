package app.config

import analytics.core.PandoraRig
import app.db.query.CursorListMapper
import app.event.EventDataDao
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppDatabase2Test {
    companion object {
        @JvmStatic @BeforeClass fun serve() = PandoraRig.serve()
    }

    @Test
    fun eventDataListQueryReadsTheSdkDatabaseInIdOrder() {
        PandoraRig.start(RuntimeEnvironment.getApplication())
        val dao = EventDataDao()
        // Ids well above the SDK's own counter, which numbers the events that the started app records meanwhile.
        val first = (dao.getLastEventDataId().executeAsOneOrNull() ?: 0L) + 1_000_000
        // Rows the sender must not see: the query runs before the next send, and they go again after.
        dao.insert(EventData2(first + 1, "b", 1, 20, 21, null, 0, "biz"))
        dao.insert(EventData2(first, "a", 0, 10, 11, """{"k":1}""", 2, null))
        try {
            val query = AppDatabase2().EventDataListQuery(first + 1, MapCursorToEventData(EventDataFactory))
            val rows = query.executeList(CursorListMapper(query)).value

            assertEquals(dao.getEventDataList(first + 1), rows)
            assertEquals(listOf(first, first + 1), rows!!.takeLast(2).map { (it as EventData2).id })
        } finally {
            dao.delete(first)
            dao.delete(first + 1)
        }
    }
}
