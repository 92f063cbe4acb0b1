// Stand-in name for the support-chat SDK; see app.messenger.Messenger.
package app.core

typealias Sdk = app.messenger.Messenger
