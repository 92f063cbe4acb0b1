// Stand-in names for the support-chat SDK; see app.messenger.Messenger.
package app.resources2

typealias ChatSdk = app.messenger.Messenger
typealias SupportChat = app.messenger.Messenger
