/*
 * Runs one dependency scan and applies its outcome to the panel. Every UI step is posted through
 * ui tagged with the request generation. Loading is switched on first, and each outcome branch
 * switches it off again. The exception is when showLocalScanWarning returns false: then a new
 * refresh is started and the branch returns early. Failures other than cancellation are logged and
 * shown in the error banner, and they also clear loading.
 */
package io.brilavio.ui

import io.brilavio.BrilaVioBundle
import io.brilavio.services.scanning.DependencyScanController
import io.brilavio.ui.state.ConsumerRegistryController

import java.nio.file.Path
import java.util.concurrent.CancellationException

internal suspend fun DependencyToolWindowPanel.runScanRefresh(
    requestGeneration: Long,
    forceRegistryRefresh: Boolean,
    consumerRegistryRequest: ConsumerRegistryController.Snapshot?,
) {
    // Shows the scanning state before the scan starts and hides any earlier banner so an old error
    // doesn't stay visible during the scan.
    ui(requestGeneration) {
        setLoading(true)
        summaryLabel.text = BrilaVioBundle.message("status.scanning")
        statusBanner.isVisible = false
    }
    try {
        // Scans the confirmed root in the current consumer mode. Only Success fills the table;
        // every other outcome empties the table and the filters.
        when (val outcome = scanController.scan(confirmedScanRoot, consumerMode)) {
            // No package was found, so the current info, install feedback, package manager status
            // and publishable status are all reset before the error is shown.
            DependencyScanController.Outcome.MissingProject ->
                ui(requestGeneration) {
                    setCurrentInfo(null)
                    installFeedback.configure(null)
                    updateAutoInstallStatus()
                    showDefaultEmptyText()
                    projectInfoHeader.title.text = BrilaVioBundle.message("status.package.missing")
                    projectStatus.updatePackageManagerStatus(null, null)
                    updatePublishableStatus(null)
                    statusBanner.showError(
                        BrilaVioBundle.message("status.package.missing"),
                        BrilaVioBundle.message("status.scan.unavailable"),
                    )
                    statusBanner.isVisible = true
                    tableModel.setData(emptyList())
                    rebuildFilters(emptyList())
                    setLoading(false)
                }
            is DependencyScanController.Outcome.ConfigurationRequired -> {
                ui(requestGeneration) {
                    showCurrentProject(outcome.project)
                    showDefaultEmptyText()
                    tableModel.setData(emptyList())
                    rebuildFilters(emptyList())
                    statusBanner.showError(
                        BrilaVioBundle.message("status.configure.root.title"),
                        BrilaVioBundle.message("status.configure.root"),
                    )
                    statusBanner.isVisible = true
                    setLoading(false)
                }
            }
            is DependencyScanController.Outcome.UsedByNotApplicable -> {
                ui(requestGeneration) {
                    showCurrentProject(outcome.project)
                    showDefaultEmptyText()
                    tableModel.setData(emptyList())
                    rebuildFilters(emptyList())
                    val message =
                        BrilaVioBundle.message("dependency.used.by.not.applicable", outcome.project.name)
                    setResultsEmptyText(message)
                    summaryLabel.text = BrilaVioBundle.message("dependency.used.by.not.applicable.short")
                    statusBanner.showInfo(message)
                    statusBanner.isVisible = true
                    setLoading(false)
                }
            }
            is DependencyScanController.Outcome.ConfirmationRequired ->
                ui(requestGeneration) {
                    showCurrentProject(outcome.project)
                    localScanWarning.isVisible = false
                    tableModel.setData(emptyList())
                    rebuildFilters(emptyList())
                    summaryLabel.text = BrilaVioBundle.message("status.awaiting.scan.confirmation")
                    showScanConfirmationEmptyText(outcome.projectCount, Path.of(outcome.scanRoot))
                    // When showLocalScanWarning returns false, a fresh refresh takes over. It
                    // preserves controls only if the registry refresh was forced, and this branch
                    // returns without clearing loading.
                    if (!showLocalScanWarning(outcome.projectCount, outcome.scanRoot)) {
                        refresh(preserveControls = forceRegistryRefresh)
                        return@ui
                    }
                    statusBanner.isVisible = false
                    setLoading(false)
                }
            is DependencyScanController.Outcome.Success ->
                ui(requestGeneration) {
                    showCurrentProject(outcome.project)
                    showDefaultEmptyText()
                    scanResultsAvailable = true
                    // The table data and filters are swapped inside preserveSelection, so the
                    // reload happens within its selection handling.
                    tableSelectionController.preserveSelection {
                        tableModel.setData(outcome.matches)
                        rebuildFilters(outcome.matches)
                    }
                    // A null pending scan makes the safe call null and the comparison false, so
                    // the flow continues. A warning that returns false triggers the same
                    // re-refresh as the confirmation case.
                    if (outcome.pendingLocalScan?.let { scan ->
                            !showLocalScanWarning(scan.projectCount, scan.root)
                        } == true) {
                        refresh(preserveControls = forceRegistryRefresh)
                        return@ui
                    }
                    // Only consumer mode loads registry data for the matches, passing on the
                    // generation, the force flag and the snapshot.
                    if (consumerMode) {
                        refreshConsumerRegistry(
                            outcome.project,
                            outcome.matches,
                            requestGeneration,
                            forceRegistryRefresh,
                            consumerRegistryRequest,
                        )
                    }
                    statusBanner.isVisible = false
                    setLoading(false)
                }
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine ends normally instead of being reported as a
        // scan failure.
        throw error
    } catch (error: Throwable) {
        logger.warn("Dependency scan failed", error)
        ui(requestGeneration) {
            statusBanner.showError(
                BrilaVioBundle.message("status.scan.failed.title"),
                error.message?.takeIf { it.isNotBlank() } ?: BrilaVioBundle.message("notification.unknown.error"),
            )
            statusBanner.isVisible = true
            summaryLabel.text = BrilaVioBundle.message("status.scan.failed.title")
            setLoading(false)
        }
    }
}
