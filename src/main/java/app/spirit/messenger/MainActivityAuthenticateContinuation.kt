package app.spirit.messenger
