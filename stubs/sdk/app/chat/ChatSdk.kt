// Stand-in name for the support-chat SDK; see app.messenger.Messenger.
package app.chat

typealias ChatSdk = app.messenger.Messenger
