/*
 * Renders the job row at a lazy-list index as a revealed, padded JobCard whose click passes the
 * job's id to onOpenJob.
 */
package com.telnodex.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.telnodex.data.JobView
import com.telnodex.ui.Reveal
import com.telnodex.ui.jobs.JobCard

internal class JobItemContent(
    private val items: List<Any>,
    private val onOpenJob: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val view = items[index] as JobView
        Reveal(index + 4) {
            Pad {
                // Remembered per onOpenJob and view, so recomposition reuses the same click
                // lambda.
                val onClick = remember(onOpenJob, view) { { onOpenJob(view.id) } }
                JobCard(view, index = index + 1, onClick = onClick)
            }
        }
    }
}
