// core.js of UI release 2026.12.1
