package vallatix

import model.JsonBacked

/** The body of the saved-instruments request. */
class SavedInstrumentsPayload : JsonBacked()
