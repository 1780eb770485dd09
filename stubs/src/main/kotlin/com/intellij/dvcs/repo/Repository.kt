// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): a repository of a distributed version-control system. Written from the plug-in's calls.
package com.intellij.dvcs.repo

import com.intellij.openapi.Disposable

/** What a VcsRepositoryCreator makes; the plug-in uses it as the Git plug-in's GitRepository. */
interface Repository : Disposable
