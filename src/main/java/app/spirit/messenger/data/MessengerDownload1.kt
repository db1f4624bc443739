package app.spirit.messenger.data
