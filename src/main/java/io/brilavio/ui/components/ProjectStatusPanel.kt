/*
 * Holds the status chips shown beside the current project's name in the header: the package
 * manager in use, and for a package that can be published, whether its version is in the registry.
 * The chips flow left to right and wrap onto further rows when the header is narrow; the header
 * puts the project's name and version badge in front of them. Every change calls onChanged, so the
 * owner can lay the header out again.
 */
package io.brilavio.ui.components

import com.intellij.icons.AllIcons
import com.intellij.util.ui.JBUI
import io.brilavio.BrilaVioBundle
import io.brilavio.model.PackageManagerInfo
import io.brilavio.services.NpmPublicationStatusService
import io.brilavio.ui.layout.WrappingRowLayout
import java.nio.file.Path
import java.util.Locale
import javax.swing.JPanel

internal class ProjectStatusPanel(
    private val onChanged: () -> Unit,
) : JPanel(WrappingRowLayout(JBUI.scale(6), JBUI.scale(4))) {
    private val packageManagerChip = MetadataChip().apply { isVisible = false }
    private val publicationChip = MetadataChip().apply { isVisible = false }

    init {
        isOpaque = false
        add(packageManagerChip)
        add(publicationChip)
    }

    /**
     * A known manager shows its name and version; without one, conflicting lockfiles show a
     * warning chip naming them, and with neither the chip is hidden.
     */
    fun updatePackageManagerStatus(info: PackageManagerInfo?, conflictingLockfiles: List<Path>?) {
        when {
            info != null -> packageManagerChip.showStatus(
                listOfNotNull(info.name, info.version?.takeIf(String::isNotBlank)).joinToString(" "),
                toolTip = BrilaVioBundle.message(
                    "package.manager.tooltip",
                    info.name,
                    info.source.name.lowercase(Locale.ROOT).replace('_', ' ') +
                        info.sourcePath?.let { " ($it)" }.orEmpty(),
                ),
            )
            !conflictingLockfiles.isNullOrEmpty() -> packageManagerChip.showStatus(
                BrilaVioBundle.message("package.manager.unavailable"),
                AllIcons.General.Warning,
                MetadataChipTone.WARNING,
                BrilaVioBundle.message(
                    "package.manager.ambiguous",
                    conflictingLockfiles.joinToString(", ") { it.fileName.toString() },
                ),
            )
            else -> packageManagerChip.hideStatus()
        }
        onChanged()
    }

    /** A null status hides the chip, for example for a private package or no project at all. */
    fun showPublicationStatus(status: NpmPublicationStatusService.Status?) {
        val presentation = status?.let(::presentation)
        if (presentation == null) {
            publicationChip.hideStatus()
        } else {
            publicationChip.showStatus(
                BrilaVioBundle.message(presentation.textKey),
                presentation.icon,
                presentation.tone,
                BrilaVioBundle.message(presentation.tooltipKey),
            )
        }
        onChanged()
    }

    private fun presentation(status: NpmPublicationStatusService.Status): PublicationChipPresentation = when (status) {
        NpmPublicationStatusService.Status.PUBLISHED -> PublicationChipPresentation(
            "publication.status.published",
            "publication.status.published.tooltip",
            AllIcons.General.InspectionsOK,
            MetadataChipTone.SUCCESS,
        )
        NpmPublicationStatusService.Status.NOT_PUBLISHED -> PublicationChipPresentation(
            "publication.status.not.published",
            "publication.status.not.published.tooltip",
            BrilaVioIcons.publish,
            MetadataChipTone.INFO,
        )
        NpmPublicationStatusService.Status.UNKNOWN -> PublicationChipPresentation(
            "publication.status.unknown",
            "publication.status.unknown.tooltip",
            AllIcons.General.Warning,
            MetadataChipTone.WARNING,
        )
    }
}
