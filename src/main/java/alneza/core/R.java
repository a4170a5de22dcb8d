package alneza.core;

public final class R {
  private R() {}
}
