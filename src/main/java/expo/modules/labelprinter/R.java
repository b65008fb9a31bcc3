package expo.modules.labelprinter;

/** Stub of the library module's aapt symbol table. */
public final class R {
  private R() {}
}
